/*
 * Sends ERP notification files to a remote service and clears out the ones it accepts. Each
 * directory in diretorios is scanned at its top level for non-empty files whose names end in
 * "erp.json", ignoring case, and up to quantidade of them are sent one at a time. A response
 * status of "2" or "3" counts the file as applied; the file is then deleted or passed to mover,
 * depending on deletarArquivos. Set the three fields before calling notificar().
 */
package br.com.fenlenix.agentes.integrador.controller.notificacao

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.notificacao.NotificacaoService
import br.com.fenlenix.agentes.integrador.toRequestBody
import br.com.fenlenix.agentes.integrador.utils.deletar
import br.com.fenlenix.agentes.integrador.utils.mover
import java.io.File
import org.slf4j.LoggerFactory

class ExecutarNotificacaoDeERP {
    private val log = LoggerFactory.getLogger(ExecutarNotificacaoDeERP::class.java)

    var diretorios: List<File> = mutableListOf()
    /**
     * The limit is per directory, not per call: with three directories and 20, up to 60 files can
     * be sent in one call.
     */
    var quantidade = 20
    var deletarArquivos: Boolean = false
    /**
     * Built once, when the instance is constructed, and reused for every file in every directory.
     */
    val servico: NotificacaoService = ServiceGenerator().createService(NotificacaoService::class.java)

    fun notificar() {
        if (diretorios.isEmpty()) {
            log.warn("Não foram encontrados diretórios para notificação.")
            return
        }
        diretorios.forEach(this::notificar)
    }

    private fun notificar(file: File) {
        var qtd = 0
        log.info("Procurando arquivos de notificação...")
        // take comes after both filters, so empty or non-matching files never use up the quota;
        // which files are picked follows the walk order.
        val list1 = file.walk().maxDepth(1)
                .filter { it.name.endsWith("erp.json", true) }
                .filter { it.length() > 0 }
                .take(quantidade)
                .toList()
        if (list1.isEmpty()) {
            log.info("Não foram encontrados arquivos para notificação")
        } else {
            list1.forEach { arquivo ->
                if (arquivo.exists()) {
                    try {
                        // A null body gives a null status and falls through to the warning branch.
                        // Errors from the call or from building the body are caught below, and the
                        // file is left in place.
                        val body = servico.notificar(arquivo.toRequestBody()).execute().body()
                        when (body?.status) {
                            "2", "3" -> {
                                log.info("[#3] ${arquivo.path} - $body")
                                qtd++
                                // Only an applied file leaves the directory. A rejected or failed
                                // one stays and is sent again on the next call.
                                when (deletarArquivos) {
                                    true -> arquivo.deletar()
                                    else -> arquivo.mover()
                                }
                            }
                            else -> {
                                log.warn("[#3] ${arquivo.path} - $body")
                            }
                        }
                    } catch (e: Exception) {
                        log.error("[#3] Um erro ocorreu ao processar o arquivo de notificação ${arquivo.path}.", e)
                    } finally {
                        try {
                            // The pause follows every attempted file, success or not, so a batch
                            // of 20 takes at least 10 seconds.
                            Thread.sleep(500)
                        } catch (e1: InterruptedException) {
                            // An interrupt only ends this one pause; the loop goes on to the next
                            // file.
                            log.warn(e1.message)
                        }
                    }
                } else {
                    log.warn("[#3] O arquivo de notificação ${arquivo.path} não foi encontrado.")
                }
            }
            // Only files with status "2" or "3" are counted.
            log.info("Notificações aplicadas: $qtd")
        }
    }
}
