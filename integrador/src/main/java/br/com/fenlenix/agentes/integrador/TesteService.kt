/*
 * Empty Spring service bean; component scanning registers it, but it holds no state.
 */
package br.com.fenlenix.agentes.integrador

import org.springframework.stereotype.Service

@Service
class TesteService {


}
