/*
 * Immutable request naming one docEstabelecimento and one tipoDocumento, both non-null.
 */
package br.com.fenlenix.agentes.integrador.model.download

data class RequisicaoDeDownload(
        val docEstabelecimento: String,
        val tipoDocumento: String
)
