/*
 * Blocks until the integrator registers, then polls the activation-control endpoint once a minute
 * and broadcasts results to java.util.Observable observers. statusAtual holds the last integrator
 * status seen. A change to 1 only logs, a change to 0 zeroes every operation status and notifies
 * once, and a change to -1 calls ShutDown.shutDownNow. While the status stays 1, every poll
 * notifies observers with the object received.
 */
package br.com.fenlenix.agentes.integrador.controller

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.IntegradorService
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import br.com.fenlenix.agentes.integrador.utils.ShutDown
import java.util.Observable
import org.slf4j.LoggerFactory

object AtivacaoController : Observable() {

    private val log = LoggerFactory.getLogger(AtivacaoController::class.java)
    private val service = ServiceGenerator().createService(IntegradorService::class.java)
    /**
     * Starts at 0, so a first poll that already reports 0 is no change and pushes nothing, while a
     * first poll of 1 logs and then pushes.
     */
    private var statusAtual: Int? = 0

    private fun push(ca: ControleDeAtivacao) {
        // notifyObservers does nothing unless setChanged is called first, and observers run
        // synchronously on this polling thread.
        setChanged()
        notifyObservers(ca)
    }

    fun executar() {
        RegistrarIntegrador.executar()

        while (true) {

            try {
                try {
                    val response = service.controleDeAtivacao().execute()

                    if (response.isSuccessful) {
                        val ca = response.body() ?: throw IllegalStateException("Não foi encontrado o corpo da resposta")

                        if (statusAtual != ca.statusIntegrador) {
                            statusAtual = ca.statusIntegrador
                            when(statusAtual) {
                                1 -> log.info(">>> INTEGRADOR LIGADO <<<")
                                0 -> {
                                    log.info(">>> DESLIGANDO O INTEGRADOR <<<")
                                    ca.statusOperacaoDownload = 0
                                    ca.statusOperacaoEmissao = 0
                                    ca.statusOperacaoNotificacao = 0
                                    ca.statusOperacaoUpload = 0
                                    push(ca)
                                }
                                -1 -> ShutDown.shutDownNow() // Shutdown do integrador
                            }
                        }

                        // Checked again after the transition block, so on a change to 1 observers
                        // are notified in the same poll that logs it.
                        if (ca.statusIntegrador == 1) {
                            push(ca)
                        }
                    } else {
                        log.warn("Erro de conexão")
                    }

                } catch (e: Exception) { log.error(e.message) }
            } finally {
                // Runs after every attempt, successful or not, so polls are spaced by 60 seconds
                // plus the request time.
                try { Thread.sleep(1000L * 60) } catch (e: InterruptedException) { log.warn(e.message) }
            }
        }
    }
}
