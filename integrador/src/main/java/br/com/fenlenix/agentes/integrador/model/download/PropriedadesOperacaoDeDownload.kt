/*
 * Mutable settings holder with a list of Estab entries and a Long periodo. Each Estab has a
 * nullable docEstabelecimento and its own list of tipoDocumentos.
 */
package br.com.fenlenix.agentes.integrador.model.download

class PropriedadesOperacaoDeDownload {
    var estabelecimentos: MutableList<Estab> = mutableListOf<Estab>()
    /**
     * Keeps 45000 unless reassigned.
     */
    var periodo: Long = 45000
    override fun toString(): String {
        return "PropriedadesOperacaoDeDownload(estabelecimentos=$estabelecimentos, periodo=$periodo)"
    }
    class Estab{
        var docEstabelecimento: String? = null
        var tipoDocumentos: MutableList<String> = mutableListOf<String>()
        override fun toString(): String {
            return "Estab(docEstabelecimento=$docEstabelecimento, tipoDocumentos=$tipoDocumentos)"
        }
    }
}
