/*
 * Tests IndexHelper's file index. It covers adding files and listing entries by status, cut-off
 * date, establishment and root tag. It also covers dropping entries for files changed since
 * indexing, lookups by tag and key, and status updates. Every test calls gravar between writing
 * and reading so the reads reflect what was written. The listing test uses a CNPJ of its own, so
 * entries left in the shared index by other tests stay out of its result.
 */
package br.com.fenlenix.agentes.integrador.helper

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import br.com.fenlenix.agentes.integrador.Propriedades
import br.com.fenlenix.agentes.integrador.controller.upload.PropriedadesOperacaoDeUploadService
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IndexHelperTest {
	private val api = ApiDeTeste
	private val pasta = Files.createTempDirectory("indice").toFile()
	private val corte = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-01-01 00:00:00")

	/**
	 * Closes both the writer and the reader, so the next operation opens them again over the
	 * current index.
	 */
	private fun gravar() {
		IndexHelper.closeWriter()
		IndexHelper.closeReader()
	}

	@Test
	fun `listar deixa de fora os emitidos antes do corte e os de outros estabelecimentos`() {
		val listado = api.nfeProc(pasta, "listado.xml", cnpj = "22333444000155")
		// dhEmi falls just before the 2010 cut-off, and alheio.xml differs from listado.xml only
		// in CNPJ.
		api.nfeProc(pasta, "antigo.xml", cnpj = "22333444000155", dhEmi = "2009-12-31T23:59:00")
		api.nfeProc(pasta, "alheio.xml", cnpj = "99888777000166")
		pasta.listFiles()!!.forEach(IndexHelper::adicionarAoIndice)
		gravar()
		// Asks for status 0 within the cut-off, this test's CNPJ and the nfeProc tag, so only
		// listado.xml should remain.
		val caminhos = IndexHelper.listar("0", 10, corte, listOf("22333444000155"), listOf("nfeProc")).map { it["caminho"] }
		assertEquals(listOf(listado.path), caminhos)
	}

	@Test
	fun `um arquivo alterado deixa de constar como indexado`() {
		val arquivo = api.nfeProc(pasta, "alterado.xml", cnpj = "33444555000144")
		IndexHelper.adicionarAoIndice(arquivo)
		gravar()
		assertTrue(IndexHelper.isArquivoIndexado(arquivo))
		// Moving the modification time back one minute is enough for the file to stop counting as
		// indexed.
		arquivo.setLastModified(arquivo.lastModified() - 60_000)
		// The false check is also expected to drop the stale entry, since after only a gravar
		// findByID by digest returns null.
		assertFalse(IndexHelper.isArquivoIndexado(arquivo))
		gravar()
		assertNull(IndexHelper.run { findByID(arquivo.digest()) })
	}

	@Test
	fun `findByTagAndChave acha a NFe e o CTe pela tag e pela chave`() {
		val chaveNFe = "35191244555666000133550010000000021000000020"
		val chaveCTe = "35191244555666000133570010000000011000000010"
		api.nfeProc(pasta, "nfe.xml", cnpj = "44555666000133", chave = "<chNFe>$chaveNFe</chNFe>")
		// Same layout as the nfeProc file but with CTe tags, so the CTe key is expected under
		// chaveCTe.
		File(pasta, "cte.xml").writeText("<cteProc><CTe><ide><dhEmi>2019-12-01T10:00:00-03:00</dhEmi></ide><emit><CNPJ>44555666000133</CNPJ></emit></CTe><protCTe><infProt><chCTe>$chaveCTe</chCTe></infProt></protCTe></cteProc>")
		pasta.listFiles()!!.forEach(IndexHelper::adicionarAoIndice)
		gravar()
		assertEquals(chaveNFe, IndexHelper.findByTagAndChave("nfeProc", chaveNFe)?.get("chaveNFe"))
		assertEquals(chaveCTe, IndexHelper.findByTagAndChave("cteProc", chaveCTe)?.get("chaveCTe"))
	}

	@Test
	fun `a troca de status de um root guarda a chave da NFe`() {
		val chave = "35191244555666000133550010000000031000000030"
		val arquivo = api.nfeProc(pasta, "root.xml", cnpj = "44555666000133", chave = "<chNFe>$chave</chNFe>")
		// Wrapping the document in <root> makes root the root tag; the test checks that a status
		// update on such an entry still keeps chaveNFe.
		arquivo.writeText("<root>${arquivo.readText()}</root>")
		IndexHelper.adicionarAoIndice(arquivo)
		gravar()
		// The !! requires the file to be found in the index after the gravar above.
		IndexHelper.atualizarOIndice(IndexHelper.getDocument(arquivo)!!, "1")
		gravar()
		assertEquals(chave, IndexHelper.getDocument(arquivo)?.get("chaveNFe"))
	}

	@Test
	fun `sem indice no disco a lista de pendentes vem vazia`() {
		gravar()
		// With the index folder deleted, listar is expected to return an empty list instead of
		// failing.
		File(Propriedades.localInstalacao, "indice").deleteRecursively()
		assertEquals(emptyList<Any>(), IndexHelper.listar("-17", 10))
	}

	@Test
	fun `o BeanLoader carrega um bean depois do primeiro`() {
		// Calling IndexHelper first means the getBean below is not the first bean load.
		IndexHelper.totalIndexado()
		assertNotNull(BeanLoader.getBean(PropriedadesOperacaoDeUploadService::class.java))
	}
}
