/*
 * Drives the upload flow end to end. IndexarArquivos indexes a folder, stores a status for each
 * file in IndexHelper, and writes a log for each file it cannot use. IntegrarArquivos then sends
 * the usable file gzipped and stores the status the server returns.
 */
package br.com.fenlenix.agentes.integrador.controller.upload

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import br.com.fenlenix.agentes.integrador.Propriedades
import br.com.fenlenix.agentes.integrador.helper.IndexHelper
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UploadTest {
	private val api = ApiDeTeste
	private val pasta = Files.createTempDirectory("xml").toFile()
	/**
	 * A cut-off of 2010-01-01 keeps the 2019 dhEmi of the nfeProc files in range.
	 */
	private val corte = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-01-01 00:00:00")

	/**
	 * Looks the file up in the index by its digest and returns the stored status, or null when the
	 * file is not indexed.
	 */
	private fun status(arquivo: File) = IndexHelper.run { findByID(arquivo.digest()) }?.get("status")

	@Test
	fun `indexa, envia compactado e registra o status de cada arquivo`() {
		val valido = api.nfeProc(pasta, "valido.xml")
		val naoTratado = File(pasta, "nao-tratado.xml").apply { writeText("<outro/>") }
		val malFormado = File(pasta, "mal-formado.xml").apply { writeText("<nfeProc>") }
		val semChave = api.nfeProc(pasta, "sem-chave.xml", chave = "")

		IndexarArquivos().apply { diretorios = listOf(pasta); dataDeCorte = corte }.indexar()
		// Expected codes: 0 for a usable nfeProc, -2 for an unhandled root tag, -5 for malformed
		// XML and -16 for an nfeProc without a key.
		assertEquals(listOf("0", "-2", "-5", "-16"), listOf(valido, naoTratado, malFormado, semChave).map(::status))
		val logs = File(Propriedades.localInstalacao, "logs")
		// Each rejected file gets a .txt log named after it, in a folder per kind of rejection.
		assertTrue(File(logs, "guarda-automatica-nao-tratado/nao-tratado.txt").exists())
		assertTrue(File(logs, "guarda-automatica-erro/mal-formado.txt").exists())
		assertTrue(File(logs, "guarda-automatica-erro/sem-chave.txt").exists())

		api.responder("upload/upload-arquivo", api.status("1"))
		IntegrarArquivos().apply { docEstabelecimentos = listOf(ApiDeTeste.CNPJ); dataDeCorte = corte }.integrar()
		// single() shows that only the file with status 0 was sent.
		val enviado = api.recebidas("upload/upload-arquivo").single()
		// The body is the file's original bytes gzipped, so unzipping it must give them back byte
		// for byte.
		assertArrayEquals(valido.readBytes(), GZIPInputStream(enviado.body.inputStream()).readBytes())
		// The server's status 1 replaces the index status 0.
		assertEquals("1", status(valido))
	}
}
