/*
 * Unchecked exception with no message or cause, so callers can only match on its type.
 */
package br.com.fenlenix.agentes.integrador.exception

class DocumentoNaoTratadoException : RuntimeException()
