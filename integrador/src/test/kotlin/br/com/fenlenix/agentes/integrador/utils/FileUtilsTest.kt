/*
 * Tests File.mover. Moving a file into the .bkp subfolder keeps its name the first time. When that
 * name is already taken, a 17-digit stamp is appended so that neither copy is overwritten.
 */
package br.com.fenlenix.agentes.integrador.utils

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileUtilsTest {

	@Test
	fun `mover acrescenta um carimbo quando o nome ja existe no bkp`() {
		val pasta = Files.createTempDirectory("mover").toFile()
		File(pasta, "a.erp.json").apply { writeText("1") }.mover()
		File(pasta, "a.erp.json").apply { writeText("2") }.mover()
		// Sorting by name puts the plain name first, since the stamped name only adds a suffix to
		// it.
		val bkp = File(pasta, ".bkp").listFiles()!!.sortedBy { it.name }
		assertEquals("a.erp.json", bkp[0].name)
		assertEquals("1", bkp[0].readText())
		assertTrue(bkp[1].name.matches(Regex("""a\.erp\.json\.\d{17}""")))
		assertEquals("2", bkp[1].readText())
	}
}
