/*
 * Mutable result for one docEstabelecimento and tipoDocumento, holding a diretorio and a list of
 * Arquivo entries; all fields except the list start null.
 */
package br.com.fenlenix.agentes.integrador.model.download

class RespostaDeDownload{
    var docEstabelecimento: String? = null
    var tipoDocumento: String? = null
    var diretorio: String? = null
    var arquivos: MutableList<Arquivo> = mutableListOf<Arquivo>()
    override fun toString(): String {
        return "RespostaDeDownload(docEstabelecimento=$docEstabelecimento, tipoDocumento=$tipoDocumento, diretorio=$diretorio, arquivos=$arquivos)"
    }
    class Arquivo{
        var nomeArquivo: String? = null
        var nsu : Long? = null
        var arquivoXml: String? = null
        override fun toString(): String {
            // Prints the whole arquivoXml text, so output grows with its size.
            return "Arquivo(nomeArquivo=$nomeArquivo, nsu=$nsu, arquivoXml=$arquivoXml)"
        }
    }
}
