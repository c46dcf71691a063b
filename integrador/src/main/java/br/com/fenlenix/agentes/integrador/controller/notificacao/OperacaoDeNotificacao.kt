/*
 * Starts and stops one background worker that repeatedly runs ExecutarNotificacaoDeERP, driven by
 * ControleDeAtivacao updates from an Observable. update reacts only when statusOperacaoNotificacao
 * changes: 1 starts a worker if none is alive, and 0 wakes the worker so it can exit. A watcher
 * thread then clears the reference once the worker ends. Each cycle builds fresh properties, so
 * the period, directories and quantity can change between cycles.
 */
package br.com.fenlenix.agentes.integrador.controller.notificacao

import br.com.fenlenix.agentes.integrador.helper.PropriedadesOperacaoDeNotificacaoHelper
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import java.util.Observable
import java.util.Observer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

object OperacaoDeNotificacao : Observer {
    private val log = LoggerFactory.getLogger(OperacaoDeNotificacao::class.java)
    /**
     * Volatile because update writes it on the notifying thread while the worker reads it. It
     * starts at 0, so a first update of 0 does nothing; values other than 0 and 1 are stored, but
     * no branch runs for them.
     */
    @Volatile private var statusAtual: Int? = 0
    private var thread: Thread? = null

    override fun update(o: Observable?, a: Any?) {
        // Any other argument type makes this cast throw.
        a as ControleDeAtivacao
        if (a.statusOperacaoNotificacao == statusAtual) {
            return
        }
        statusAtual = a.statusOperacaoNotificacao
        when (statusAtual) {
            //Desativado
            0 -> {
                log.info("Desligando...")
                // The worker ends after its current cycle, once it sees statusAtual. unpark only cuts
                // short its wait between cycles, so no send or write is cut off halfway.
                LockSupport.unpark(thread)
                // Polls every 2 seconds and clears thread only after the worker has died.
                thread(isDaemon = true) {
                    while (thread?.isAlive == true) {
                        Thread.sleep(2_000)
                    }
                    log.info("Desligado!")
                    thread = null
                }
            }

            //Ativado
            // A worker still ending its last cycle sees the 1 and goes on, so no second one starts.
            1 -> if (thread?.isAlive != true) executar()
        }
    }

    fun notificar(props: PropriedadesOperacaoDeNotificacaoHelper) =
        ExecutarNotificacaoDeERP().also {
            it.diretorios = props.diretorios
            it.deletarArquivos = props.deletarArquivos
            it.quantidade = props.quantidade
        }.notificar()

    fun executar() {
        log.info("Iniciando...")
        thread = thread(isDaemon = true) {
            log.info("Iniciado!")
            // This default applies only if building the properties fails before periodo is read.
            var periodo: Long = 40_000
            while (true) {
                if (statusAtual == 0) {
                    return@thread
                }
                try {
                    // periodo is read before notificar runs, so the next wait uses the newest
                    // value even if notifying throws.
                    PropriedadesOperacaoDeNotificacaoHelper().also { periodo = it.periodo }.run(this::notificar)
                } catch (e: Exception) {
                    log.error(e.message, e)
                } finally {
                    // Skipping the wait on 0 lets the loop reach the exit check at once.
                    if (statusAtual != 0) {
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(periodo))
                    }
                }
            }
        }
    }
}
