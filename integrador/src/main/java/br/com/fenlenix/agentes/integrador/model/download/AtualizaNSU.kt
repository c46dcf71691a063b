/*
 * Immutable record of docEstabelecimento, tipoDocumento and a Long ultimoNSU value.
 */
package br.com.fenlenix.agentes.integrador.model.download

data class AtualizaNSU(
        val docEstabelecimento: String,
        val tipoDocumento: String,
        val ultimoNSU: Long
)
