/*
 * Tests the XPath wrapper over bytes that start with a UTF-8 byte order mark and use a namespace
 * prefix, and over a file, which must not stay open.
 */
package br.com.fenlenix.commons.xpath

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class XPathTest {
	/**
	 * The UTF-8 byte order mark, which the parser must get past.
	 */
	private val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
	private val xp = XPath(bom + """<nfe:nfeProc xmlns:nfe="urn:nfe"><item n="1">a</item><item>b</item><vazio/></nfe:nfeProc>""".toByteArray())

	@Test
	fun `le a tag raiz sem prefixo, valores e o XML de um no`() {
		// The root tag comes back without its nfe prefix; an element with no text gives null.
		assertEquals("nfeProc", xp.getTagRaiz())
		assertEquals("a", xp.getValue("//item"))
		assertNull(xp.getValue("//vazio"))
		assertEquals(listOf("a", "b"), xp.getValues("//item"))
		assertEquals("""<item n="1">a</item>""", xp.toXML("//item"))
		assertNull(xp.toXML("//nada"))
	}

	@Test
	fun `toMap usa caminhos a partir da raiz e o ultimo irmao vence`() {
		// Keys are paths from the root with prefixes kept. Both items share one key, so b, the
		// later one, wins, and the attribute gets its own @ key.
		assertEquals(mapOf("/nfe:nfeProc/@xmlns:nfe" to "urn:nfe", "/nfe:nfeProc/item/@n" to "1", "/nfe:nfeProc/item" to "b"), xp.toMap())
	}

	@Test
	fun `ler de um arquivo nao o deixa aberto`() {
		val arquivo = File.createTempFile("xpath", ".xml").apply { writeText("<a/>") }
		// Counts open descriptors through /proc/self/fd, so this check needs Linux.
		val abertos = { File("/proc/self/fd").list()!!.size }
		// A first read before the count, so one-time loading does not change the baseline.
		XPath(arquivo)
		val antes = abertos()
		repeat(20) { XPath(arquivo) }
		assertEquals(antes, abertos())
	}
}
