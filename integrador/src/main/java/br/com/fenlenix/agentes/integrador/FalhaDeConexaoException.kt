/*
 * Unchecked exception whose three constructors take a message, a cause, or both.
 */
package br.com.fenlenix.agentes.integrador

class FalhaDeConexaoException : RuntimeException {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
