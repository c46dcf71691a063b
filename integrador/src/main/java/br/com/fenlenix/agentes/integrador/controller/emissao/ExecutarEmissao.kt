/*
 * Lists each directory's candidate files one level deep, capped by quantidade, and sends them one
 * at a time with a pause after each. The service's reply decides whether a file counts as emitted.
 * deletarArquivos decides whether an emitted file is deleted or moved. Callers set the three
 * public fields before calling emitir.
 */
package br.com.fenlenix.agentes.integrador.controller.emissao

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.emissao.EmissaoService
import br.com.fenlenix.agentes.integrador.toRequestBody
import br.com.fenlenix.agentes.integrador.utils.deletar
import br.com.fenlenix.agentes.integrador.utils.mover
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Sends the manifest files in each directory to the emission service, then deletes or moves each
 * file that it emitted.
 */
class ExecutarEmissao {
    private val log: Logger = LoggerFactory.getLogger(ExecutarEmissao::class.java)
    private val service: EmissaoService = ServiceGenerator().createService(EmissaoService::class.java)

    /**
     * Read only when emitir runs; an empty list logs an error and sends nothing.
     */
    var diretorios: List<File> = arrayListOf()
    var quantidade: Int = 20
    var deletarArquivos: Boolean = false

    fun emitir() {
        if (diretorios.isEmpty()) {
            log.error("Não foram encontrados diretórios para emissão.")
            return
        }

        for (diretorio in diretorios) {
            emitir(diretorio)
        }
    }

    private fun emitir(file: File) {
        var qtd = 0

        log.info("Procurando arquivos para emitir...")

        // maxDepth(1) keeps the directory and its direct children. Only non-empty files whose
        // names end in man.json, in any case, pass, up to quantidade of them; with the default, 20
        // of 35 matches are taken.
        val list = file.walk()
                .maxDepth(1)
                .filter { f -> f.name.endsWith("man.json", true) }
                .filter { f -> f.length() > 0 }
                .take(quantidade)
                .toList()

        if (list.isEmpty()) {
            log.warn("Não foram encontrados arquivos para emitir")
            return
        }

        for (arquivo in list) {
            // The list is taken before any sending, so a file can vanish before its turn.
            if (!arquivo.exists()) {
                log.warn("[#4] O arquivo de emissão ${arquivo.path} não foi encontrado.")
                continue
            }

            try {
                val status = service.emitirManifesto(arquivo.toRequestBody()).execute().body()
                // Status 2 or 3 counts as emitted; any other status, or a null body, is logged as
                // a warning.
                if (arrayOf("2", "3").contains(status?.status)) {
                    log.info("[#4] ${arquivo.path} - $status")
                    qtd++
                    // Only an emitted file leaves the directory. A rejected or failed one stays
                    // and is sent again on the next call.
                    if (deletarArquivos) arquivo.deletar() else arquivo.mover()
                } else {
                    log.warn("[#4] ${arquivo.path} - $status")
                }
            } catch (e: Exception) {
                log.error("[#4] Um erro ocorreu ao processar o arquivo de emissão ${arquivo.path}.", e)
            } finally {
                try {
                    // The half-second pause follows every file, whether it was sent, rejected or
                    // failed.
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    log.warn(e.message)
                }
            }
        }

        log.info("Emissões realizadas: $qtd")
    }
}
