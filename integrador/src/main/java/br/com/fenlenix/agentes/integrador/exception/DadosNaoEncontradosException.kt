/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package br.com.fenlenix.agentes.integrador.exception

class DadosNaoEncontradosException(message : String) : RuntimeException(message)
