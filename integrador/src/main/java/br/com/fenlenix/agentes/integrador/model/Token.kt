/*
 * Immutable wrapper around a single non-null token string.
 */
package br.com.fenlenix.agentes.integrador.model

data class Token(
        val token: String
)
