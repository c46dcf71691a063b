/*
 * Runs the emission worker, which activation updates switch on and off the same way as the
 * download worker. Status 1 starts a daemon thread. Status 0 lets the thread end, and a watcher
 * then clears the thread reference. Each cycle builds fresh properties, hands their directories,
 * quantity and delete flag to a new ExecutarEmissao, and then waits for the configured period.
 */
package br.com.fenlenix.agentes.integrador.controller.emissao

import br.com.fenlenix.agentes.integrador.helper.PropriedadesOperacaoDeEmissaoHelper
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import java.util.Observable
import java.util.Observer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object OperacaoDeEmissao : Observer {
    private val log: Logger = LoggerFactory.getLogger(OperacaoDeEmissao::class.java)
    /**
     * Starts at 0, so a first update with 0 is ignored. It is volatile because update writes it
     * and the worker thread reads it.
     */
    @Volatile private var statusAtual: Int? = 0
    private var thread: Thread? = null
    override fun update(o: Observable?, a: Any?) {
        val status = (a as ControleDeAtivacao).statusOperacaoEmissao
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

    /**
     * A new ExecutarEmissao is made each cycle, so no list or setting carries over between cycles.
     */
    private fun emitir(props: PropriedadesOperacaoDeEmissaoHelper) {
        val emissao = ExecutarEmissao()
        emissao.diretorios = props.diretorios
        emissao.deletarArquivos = props.deletarArquivos
        emissao.quantidade = props.quantidade
        emissao.emitir()
    }

    fun executar() {
        log.info("Iniciando...")
        thread = thread(isDaemon = true) {
            log.info("Iniciado!")

            var periodo = 40 * 1000L
            while (statusAtual != 0) {
                try {
                    // The properties are built again each cycle, so a new period or directory list
                    // applies from the next cycle. If building them fails, the last period is
                    // kept.
                    val props = PropriedadesOperacaoDeEmissaoHelper()
                    periodo = props.periodo
                    emitir(props)
                } catch (t: Exception) {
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
