package br.com.fenlenix.commons.utils.concurrent

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

object CommonExecutor {

    /**
     * Runs bloco once for each element on a pool of `threads` threads, and returns only after
     * every call has finished. A failing call does not stop the others, and the first failure is
     * then thrown to the caller.
     */
    fun <T> Collection<T>.execute(threads: Int, bloco: (T) -> Unit) {
        val executor = Executors.newFixedThreadPool(threads)
        val customDispatcher = executor.asCoroutineDispatcher()
        val coroutineScope = CoroutineScope(customDispatcher + SupervisorJob())
        this
            .map {
                coroutineScope
                    .async { bloco.invoke(it) }
            }
            .also {
                // Blocks the caller until every launched job has completed.
                try {
                    runBlocking { it.joinAll(); it.forEach { it.await() } }
                } finally {
                    executor.shutdown()
                }
            }
        executor.awaitTermination(10, TimeUnit.MINUTES)
    }
}
