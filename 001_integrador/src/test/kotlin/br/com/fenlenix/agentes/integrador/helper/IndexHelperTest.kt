package br.com.fenlenix.agentes.integrador.helper

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import java.nio.file.Files
import java.text.SimpleDateFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IndexHelperTest {
	private val api = ApiDeTeste
	private val pasta = Files.createTempDirectory("indice").toFile()
	private val corte = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-01-01 00:00:00")

	private fun gravar() {
		IndexHelper.closeWriter()
		IndexHelper.closeReader()
	}

	@Test
	fun `listar deixa de fora os emitidos antes do corte e os de outros estabelecimentos`() {
		val listado = api.nfeProc(pasta, "listado.xml", cnpj = "22333444000155")
		api.nfeProc(pasta, "antigo.xml", cnpj = "22333444000155", dhEmi = "2009-12-31T23:59:00")
		api.nfeProc(pasta, "alheio.xml", cnpj = "99888777000166")
		pasta.listFiles()!!.forEach(IndexHelper::adicionarAoIndice)
		gravar()
		val caminhos = IndexHelper.listar("0", 10, corte, listOf("22333444000155"), listOf("nfeProc")).map { it["caminho"] }
		assertEquals(listOf(listado.path), caminhos)
	}

	@Test
	fun `um arquivo alterado deixa de constar como indexado`() {
		val arquivo = api.nfeProc(pasta, "alterado.xml", cnpj = "33444555000144")
		IndexHelper.adicionarAoIndice(arquivo)
		gravar()
		assertTrue(IndexHelper.isArquivoIndexado(arquivo))
		arquivo.setLastModified(arquivo.lastModified() - 60_000)
		assertFalse(IndexHelper.isArquivoIndexado(arquivo))
		gravar()
		assertNull(IndexHelper.run { findByID(arquivo.digest()) })
	}
}
