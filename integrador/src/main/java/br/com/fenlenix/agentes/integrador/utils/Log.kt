/*
 * Returns an SLF4J logger named after the receiver's static type T, such as File when called
 * inside File.mover.
 */
package br.com.fenlenix.agentes.integrador.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T> T.logger(): Logger {
	return LoggerFactory.getLogger(T::class.java)
}
