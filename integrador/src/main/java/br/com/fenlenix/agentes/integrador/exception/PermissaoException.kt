/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package br.com.fenlenix.agentes.integrador.exception

class PermissaoException(message : String) : RuntimeException(message)
