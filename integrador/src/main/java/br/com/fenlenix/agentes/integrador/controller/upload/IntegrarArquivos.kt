/*
 * Uploads indexed files to a remote upload service in batches. integrar joins three IndexHelper
 * listings: entries listed under "0" with the cut-off date, the establishment list and the
 * document types; entries under "-17"; and event entries. It handles at most quantidade of them,
 * in that order. For each one it reads the file named by the document's "caminho" field,
 * compresses it and sends it. For some returned status codes it writes the status back to the
 * index.
 */
package br.com.fenlenix.agentes.integrador.controller.upload

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.upload.UploadService
import br.com.fenlenix.agentes.integrador.helper.IndexHelper
import br.com.fenlenix.agentes.integrador.model.StatusDaRequisicao
import br.com.fenlenix.agentes.integrador.toRequestBody
import br.com.fenlenix.agentes.integrador.utils.compress
import java.io.File
import java.text.SimpleDateFormat
import kotlin.streams.toList
import org.apache.lucene.document.Document
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class IntegrarArquivos {

    private val log : Logger = LoggerFactory.getLogger(IntegrarArquivos::class.java)
    private val service : UploadService = ServiceGenerator().createService(UploadService::class.java)
    /**
     * Passed to every listar call and also caps how many documents one integrar run handles.
     */
    var quantidade : Int = 50
    var dataDeCorte = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-01-01 00:00:00")
    var docEstabelecimentos : List<String> = mutableListOf<String>()

    fun integrar() {
        // The order decides priority, because take keeps the head of the list. If the first
        // listing returns 50 documents and quantidade is 50, no pending or event entries are
        // handled in this run.
        val documentos = listarDocumentosParaIntegrar() + listarPendentes() + listarEventosParaIntegrar()
        if (documentos.isEmpty()) {
            log.info("Não foram encontrados mais arquivos para integrar.")
        } else {
            log.info("Integrando arquivos...")
            var qtd = 0
            for (documento in documentos.take(quantidade)) {
                try {
                    val file = File(documento.get("caminho"))
                    // A missing file is removed from the index and is not uploaded. The finally
                    // block still runs, so the 200 ms pause applies to it as well.
                    if (!file.exists()){
                        IndexHelper.deletarDoIndice(documento)
                        log.warn("[#2] O arquivo [${file.path}] não foi encontrado e por isso foi removido do índice.")
                        continue
                    }
                    val content = compress(file.readBytes())
                    // Retrofit's body() is null for an unsuccessful response. error() then throws,
                    // and the catch below logs the document and leaves its index entry unchanged.
                    val response : StatusDaRequisicao = service.uploadDeArquivo(content.toRequestBody()).execute().body() ?: error("Um erro ocorreu ao tentar obter a resposta da requisição.")
                    log.warn("[#2] ${file} Status ${response.status} -> ${response.statusDescricao}")

                    // Only these status codes update the index; only "1" counts as integrated
                    val isAtualizarOIndice = response.status in arrayOf("1", "6", "-5")
                    val isIncrementarQtd = response.status == "1"
                    if (isAtualizarOIndice) {
                        IndexHelper.atualizarOIndice(documento, response.status)
                    }
                    if (isIncrementarQtd) {
                        qtd++
                    }

                } catch (ex: Exception) {
                    log.error( "[#2] Erro ao processar o arquivo ${documento.get("caminho")}", ex)
                }finally {
                    // Spaces uploads 200 ms apart, even after a skip or a failure. An interrupt is
                    // only logged, and the loop goes on.
                    try { Thread.sleep(200) } catch (e: InterruptedException) { log.warn(e.message) }
                }
            }
            log.info("Arquivos integrados: "+qtd)
            // Reached only when something was listed. On an empty run, the writer and reader stay
            // as listarEventosParaIntegrar left them.
            IndexHelper.closeWriter()
            IndexHelper.closeReader()
        }
    }

    fun listarDocumentosParaIntegrar(): List<Document> {
        return IndexHelper.listar("0", quantidade, dataDeCorte, docEstabelecimentos, mutableListOf("nfeProc", "cteProc", "cteOSProc","ProcInutNFe","procInutNFe", "root"))
    }

    fun listarEventosParaIntegrar() : List<Document> {
        val l1 = IndexHelper.listar("0", quantidade, dataDeCorte, "procEventoNFe")
        val l2 = IndexHelper.listar("0", quantidade, dataDeCorte, "procEventoCTe")
        // Closes the writer and reader after the event listings, before the upload loop calls
        // IndexHelper again.
        IndexHelper.closeWriter()
        IndexHelper.closeReader()
        // The combined events are capped to quantidade, with NFe events ahead of CTe events.
        return (l1 + l2).stream().limit(quantidade.toLong()).toList()
    }

    fun listarPendentes() : List<Document> {
        return IndexHelper.listar("-17", quantidade)
    }
}
