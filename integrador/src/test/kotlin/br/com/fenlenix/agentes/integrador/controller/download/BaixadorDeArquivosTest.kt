/*
 * Tests BaixadorDeArquivos against the fake API. Each file in a batch arrives gzipped and
 * base64-encoded and is written under the directory the server names, then the last NSU is
 * reported. A file name that escapes that directory aborts the batch with no NSU report.
 */
package br.com.fenlenix.agentes.integrador.controller.download

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import br.com.fenlenix.agentes.integrador.model.download.RequisicaoDeDownload
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BaixadorDeArquivosTest {
	private val api = ApiDeTeste
	private val raiz = Files.createTempDirectory("download").toFile()
	/**
	 * destino is a subfolder of raiz, so a name such as ../x.xml would land directly in raiz.
	 */
	private val destino = File(raiz, "baixados")

	/**
	 * Builds one batch response in which each file holds "<nsu/>" gzipped and base64-encoded; for
	 * example, 7 becomes a file reading <7/>. It also registers an empty answer for the NSU
	 * report.
	 */
	private fun lote(vararg arquivos: Pair<String, Long>) {
		val lista = arquivos.joinToString(",") { (nome, nsu) ->
			val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("<$nsu/>".toByteArray()) } }
			"""{"nomeArquivo":"$nome","nsu":$nsu,"arquivoXml":"${Base64.getEncoder().encodeToString(gzip.toByteArray())}"}"""
		}
		api.responder("download/download-arquivos", """{"diretorio":"${destino.path}","arquivos":[$lista]}""")
		api.responder("download/atualizar-nsu", "")
	}

	@Test
	fun `grava os arquivos do lote e informa o ultimo NSU`() {
		lote("a.xml" to 7, "b.xml" to 8)
		BaixadorDeArquivos.executar(RequisicaoDeDownload("111", "nfe"))
		assertEquals("<7/>", File(destino, "a.xml").readText())
		assertEquals("<8/>", File(destino, "b.xml").readText())
		// The reported ultimoNSU is 8, the NSU of the last file in the batch.
		assertEquals("""{"docEstabelecimento":"111","tipoDocumento":"nfe","ultimoNSU":8}""",
			api.recebidas("download/atualizar-nsu").last().body.readUtf8())
	}

	@Test
	fun `um nome que sai da pasta interrompe o lote sem informar o NSU`() {
		lote("c.xml" to 9, "../x.xml" to 10)
		// Counted beforehand because recebidas keeps reports from earlier tests.
		val informados = api.recebidas("download/atualizar-nsu").size
		assertThrows<IllegalStateException> { BaixadorDeArquivos.executar(RequisicaoDeDownload("111", "nfe")) }
		assertFalse(File(raiz, "x.xml").exists())
		// An unchanged count means no NSU report was sent for the aborted batch.
		assertEquals(informados, api.recebidas("download/atualizar-nsu").size)
	}
}
