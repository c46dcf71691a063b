/*
 * Immutable pair of a status string and its description text.
 */
package br.com.fenlenix.agentes.integrador.model

data class StatusDaRequisicao(
        val status: String,
        val statusDescricao: String
)
