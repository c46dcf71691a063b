package br.com.fenlenix.commons.utils.concurrent

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object CommonExecutor {

    /**
     * Runs bloco once for each element on a pool of `threads` threads, and returns only after
     * every call has finished.
     */
    fun <T> Collection<T>.execute(threads: Int, bloco: (T) -> Unit) {
        val executor = Executors.newFixedThreadPool(threads)
        val customDispatcher = executor.asCoroutineDispatcher()
        val coroutineScope = CoroutineScope(customDispatcher)
        this
            .map {
                coroutineScope
                    .launch { bloco.invoke(it) }
            }
            .also {
                // Blocks the caller until every launched job has completed.
                runBlocking { it.forEach { it.join() } }
            }
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.MINUTES)
    }
}
