/*
 * Starts and stops a background upload worker according to the statusOperacaoUpload value of
 * ControleDeAtivacao notifications. Each worker cycle reloads properties, indexes files through
 * IndexarArquivos, logs counts from IndexHelper, uploads through IntegrarArquivos, and then parks
 * for the configured period. The update method and the worker share statusAtual. Setting it to 0
 * makes the worker leave after its current cycle, while a separate daemon thread waits for the
 * worker to end and then clears thread.
 */
package br.com.fenlenix.agentes.integrador.controller.upload

import br.com.fenlenix.agentes.integrador.helper.IndexHelper
import br.com.fenlenix.agentes.integrador.helper.PropriedadesOperacaoDeUploadHelper
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import java.text.SimpleDateFormat
import java.util.Observable
import java.util.Observer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object OperacaoDeUpload : Observer {

    private val log : Logger = LoggerFactory.getLogger(OperacaoDeUpload::class.java)
    // 0 = stopped, 1 = running
    @Volatile private var statusAtual : Int? = 0
    private var thread : Thread? = null

    override fun update(o: Observable?, a : Any?) {
        // Throws if the notification argument is null or not a ControleDeAtivacao.
        val statusOperacaoUpload = (a as ControleDeAtivacao).statusOperacaoUpload
        // A repeated value does nothing, so a second 1 never starts another worker while
        // statusAtual is already 1.
        if (statusOperacaoUpload == statusAtual){ return }

        statusAtual = statusOperacaoUpload

        // Other values are stored but neither start nor stop anything. A running worker keeps
        // running, because it only leaves on 0.
        when (statusAtual) {
            // A worker still ending its last cycle sees the 1 and goes on, so no second one starts.
            1 -> if (thread?.isAlive != true) executar()
            0 -> {
                log.info("Desligando...")
                // The worker ends after its current cycle, once it sees statusAtual. unpark only cuts
                // short its wait between cycles, so no send or write is cut off halfway.
                LockSupport.unpark(thread)
                // Polls every 2 s so that update returns at once instead of blocking until the
                // worker's cycle finishes.
                thread(isDaemon = true) {
                    while (thread?.isAlive ?: false) {
                        Thread.sleep(2000)
                    }
                    log.info("Desligado!")
                    thread = null
                }

            }
        }
    }

    /**
     * A fresh IndexarArquivos per cycle, so each run uses the properties read for that cycle.
     */
    fun indexarArquivos(props: PropriedadesOperacaoDeUploadHelper) {
        val indexar = IndexarArquivos()
        indexar.diretorios = props.diretoriosParaIndexar
        indexar.dataDeCorte = props.dataDeCorte
        indexar.quantidadeParaIndexar = props.quantidadeParaIndexar
        indexar.indexar()
    }

    fun imprimirTotais(props: PropriedadesOperacaoDeUploadHelper) {
        log.info("Total de arquivos indexados: " + IndexHelper.totalIndexado())
        log.info("Total de arquivos integrados: " + IndexHelper.totalIntegrado())
        // Counts with the same cut-off date and establishment list that the integration listing
        // uses.
        log.info("Total de arquivos ainda não integrados: " + IndexHelper.contador("0",props.dataDeCorte,props.docEstabelecimentos))
        log.info("Total de arquivos de eventos aguardando outros documentos pendentes: " + IndexHelper.totalEventosAguardandoDocumentosPendentes())
        log.info("Total de arquivos ignorados pela data de corte (${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(props.dataDeCorte)}): " + IndexHelper.totalIgnoradosPelaDataDeCorte(props.dataDeCorte))
        log.info("Total de arquivos com erro: " + IndexHelper.totalArquivosComErro())
        log.info("Total de arquivos não tratáveis: " + IndexHelper.totalArquivosNaoTrataveis())
        log.info("Total de arquivos sem permissão: " + IndexHelper.totalArquivosSemPermissao(props.docEstabelecimentos))
    }

    /**
     * A new IntegrarArquivos per cycle, with its fields set before integrar runs, so it never uses
     * its own defaults.
     */
    fun integrarArquivos(props: PropriedadesOperacaoDeUploadHelper) {
        val integrar = IntegrarArquivos()
        integrar.docEstabelecimentos = props.docEstabelecimentos
        integrar.dataDeCorte = props.dataDeCorte
        integrar.quantidade = props.quantidadeParaIntegrar
        integrar.integrar()
    }

    fun executar() {
        log.info("Iniciando...")
        // thread is assigned here, which lets update check isAlive and unpark this worker.
        thread = thread(isDaemon = true) {
            log.info("Iniciado!")
            // Checked once per cycle, so a stop takes effect only between cycles.
            while (statusAtual != 0) {
                // Kept as 40000 ms when building the properties throws before periodo is read. In
                // that case the worker retries after 40 s.
                var espera : Long = 40000
                try {

                    // Rebuilt on each cycle, so changed properties apply from the next cycle.
                    val props = PropriedadesOperacaoDeUploadHelper()

                    espera = props.periodo

                    indexarArquivos(props)
                    imprimirTotais(props)
                    integrarArquivos(props)

                } catch (e: Exception) {
                    log.error(e.message, e)
                } finally {
                    // Skips the wait when a stop arrived during the cycle. Otherwise it parks up
                    // to espera ms, and unpark in update can wake it early.
                    if (statusAtual != 0) {
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(espera))
                    }
                }
            }
        }
    }
}
