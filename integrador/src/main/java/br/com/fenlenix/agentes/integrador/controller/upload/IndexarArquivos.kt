/*
 * Walks each configured directory tree for non-empty XML files that are not yet indexed and adds
 * them to the index through IndexHelper. Each file that fails is noted through ErroOperacaoUpload.
 * The properties must be set before calling indexar, and the index writer and reader are closed
 * after each directory is processed.
 */
package br.com.fenlenix.agentes.integrador.controller.upload

import br.com.fenlenix.agentes.integrador.helper.IndexHelper
import java.io.File
import java.util.Date
import org.slf4j.LoggerFactory

class IndexarArquivos {

    private val log = LoggerFactory.getLogger(IndexarArquivos::class.java)

    var diretorios: List<File>? = null
    var dataDeCorte: Date? = null
    /**
     * The limit applies to each directory, because the counter restarts for each one: three
     * directories with the default of 100 can index up to 300 files.
     */
    var quantidadeParaIndexar: Int = 100

    /**
     * A null list and an empty list both just log the same error.
     */
    fun indexar() {
        diretorios?.let {
            if (it.isEmpty()) {
                log.error("Não foram encontrados diretórios configurados para a indexação.")
            } else {
                it.forEach { diretorio ->
                    indexar(diretorio)
                }
            }
        } ?: log.error("Não foram encontrados diretórios configurados para a indexação.")
    }

    private fun indexar(file: File) {
        // The counter grows only on success, so failed files do not use up the limit. Because the
        // sequence is lazy, takeWhile checks the counter again before each file.
        var qtd = 0
        log.info("Procurando arquivos para indexar...")
        // para ao atingir o limite de arquivos indexados nesta execução
        file.walkTopDown()
                .filter { it.extension.equals("xml", true) }
                .filter { it.length() > 0 }
                .filterNot { IndexHelper.isArquivoIndexado(it) }
                .takeWhile { qtd < quantidadeParaIndexar }
                .forEach {

                    try {
                        IndexHelper.adicionarAoIndice(it)
                        qtd++
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        ErroOperacaoUpload.registrarErro(it, e.message)
                    }
                }
        log.info("Arquivos indexados: $qtd")

        // The writer and reader are closed even when no file was indexed.
        IndexHelper.closeWriter()
        IndexHelper.closeReader()
    }
}
