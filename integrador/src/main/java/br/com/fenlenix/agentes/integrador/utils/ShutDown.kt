/*
 * Logs a shutdown marker at error level, then ends the JVM with exit status zero.
 */
package br.com.fenlenix.agentes.integrador.utils

import kotlin.system.exitProcess

object ShutDown {
	fun shutDownNow() {
		logger().error(">>> SHUTDOWN <<<")
		exitProcess(0)
	}
}
