/*
 * Runs a periodic download worker that activation updates switch on and off. update reads the
 * download status from a ControleDeAtivacao. Status 1 starts the worker thread in executar. Status
 * 0 lets the worker end and starts a watcher that clears the thread reference once the worker has
 * stopped. Each cycle, the worker fetches properties from DownloadService, turns every
 * establishment and document type into a request for BaixadorDeArquivos, and then waits for the
 * period the properties give. statusAtual is the only signal from the observer to the worker.
 */
package br.com.fenlenix.agentes.integrador.controller.download

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.download.DownloadService
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import br.com.fenlenix.agentes.integrador.model.download.RequisicaoDeDownload
import br.com.fenlenix.commons.utils.concurrent.CommonExecutor.execute
import java.util.Observable
import java.util.Observer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object OperacaoDeDownload : Observer {
    private val log: Logger = LoggerFactory.getLogger(OperacaoDeDownload::class.java)
    private val service: DownloadService = ServiceGenerator().createService(DownloadService::class.java)
    /**
     * Starts at 0, so a first update with 0 does nothing and a first update with 1 starts the
     * worker. It is volatile because update writes it and the worker thread reads it.
     */
    @Volatile private var statusAtual: Int? = 0
    private var thread: Thread? = null

    override fun update(o: Observable?, a: Any?) {
        val status = (a as ControleDeAtivacao).statusOperacaoDownload
        if (status == statusAtual) return
        statusAtual = status

        when (statusAtual) {
            0 -> {
                log.info("Desligando...")
                // The worker ends after its current cycle, once it sees statusAtual. unpark only cuts
                // short its wait between cycles, so no send or write is cut off halfway.
                LockSupport.unpark(thread)
                thread(isDaemon = true) {
                    while (thread != null && thread!!.isAlive) {
                        Thread.sleep(2 * 1000)
                    }
                    log.info("Desligado!")
                    thread = null
                }
            }
            // A worker still ending its last cycle sees the 1 and goes on, so no second one starts.
            1 -> if (thread?.isAlive != true) executar()
        }
    }

    fun executar() {
        log.info("Iniciando...")
        thread = thread(isDaemon = true) {
            log.info("Iniciado!")

            // The wait in milliseconds is 40 000 until a property fetch succeeds; a failed fetch
            // keeps the last period.
            var periodo = 40 * 1000L

            while (statusAtual != 0) {
                try {
                    val props = service.getPropriedades().execute().body()!!
                    log.info(props.toString())
                    periodo = props.periodo

                    // An establishment with document types A and B gives two pairs: (its document,
                    // A) and (its document, B).
                    props.estabelecimentos.asSequence()
                            .flatMap { e -> e.tipoDocumentos.asSequence().map { it to e } }
                            .map { (tipo, e) -> e.docEstabelecimento!! to tipo }.toList()
                            .execute(3) {
                                // Each request is caught on its own, so one failed download does
                                // not stop the rest.
                                try {
                                    BaixadorDeArquivos.executar(RequisicaoDeDownload(it.first, it.second))
                                } catch (t: Throwable) {
                                    log.error(t.message, t)
                                }
                            }

                } catch (t: Throwable) {
                    log.error(t.message, t)
                } finally {
                    if (statusAtual != 0) {
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(periodo))
                    }
                }
            }
        }
    }
}
