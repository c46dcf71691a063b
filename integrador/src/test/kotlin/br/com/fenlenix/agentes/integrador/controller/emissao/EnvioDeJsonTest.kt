/*
 * Tests the two JSON senders over one folder that holds a .erp.json file and a .man.json file.
 * Notification sends only the .erp.json file and moves it to .bkp. Emission sends only the
 * .man.json file and deletes it when deletarArquivos is set. A refused status leaves both files in
 * place.
 */
package br.com.fenlenix.agentes.integrador.controller.emissao

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import br.com.fenlenix.agentes.integrador.controller.notificacao.ExecutarNotificacaoDeERP
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EnvioDeJsonTest {
	private val api = ApiDeTeste
	/**
	 * JUnit creates a new instance for each test method, so every test gets a fresh folder and
	 * fresh files.
	 */
	private val pasta = Files.createTempDirectory("json").toFile()
	private val erp = File(pasta, "pedido.erp.json").apply { writeText("""{"erp":1}""") }
	private val man = File(pasta, "manifesto.man.json").apply { writeText("""{"man":1}""") }

	@Test
	fun `a notificacao envia so os erp json e os move para o bkp`() {
		// The tests expect status 2 to count as accepted and -5 to count as refused.
		api.responder("notificacao/notificacao-de-erp", api.status("2"))
		ExecutarNotificacaoDeERP().apply { diretorios = listOf(pasta) }.notificar()
		// The file's exact content is sent as the request body.
		assertEquals(listOf("""{"erp":1}"""), api.recebidas("notificacao/notificacao-de-erp").map { it.body.readUtf8() })
		assertTrue(File(pasta, ".bkp/pedido.erp.json").exists())
		assertFalse(erp.exists())
		assertTrue(man.exists())
	}

	@Test
	fun `a emissao envia so os man json e os apaga com deletarArquivos`() {
		api.responder("emissao/emitir-manifesto", api.status("2"))
		ExecutarEmissao().apply { diretorios = listOf(pasta); deletarArquivos = true }.emitir()
		assertEquals(listOf("""{"man":1}"""), api.recebidas("emissao/emitir-manifesto").map { it.body.readUtf8() })
		assertFalse(man.exists())
		// With deletarArquivos the file is removed outright, so no .bkp folder is created.
		assertFalse(File(pasta, ".bkp").exists())
		assertTrue(erp.exists())
	}

	@Test
	fun `um arquivo recusado fica na pasta para o proximo envio`() {
		// Both routes refuse, so each file must stay for the next send.
		api.responder("notificacao/notificacao-de-erp", api.status("-5"))
		api.responder("emissao/emitir-manifesto", api.status("-5"))
		ExecutarNotificacaoDeERP().apply { diretorios = listOf(pasta) }.notificar()
		ExecutarEmissao().apply { diretorios = listOf(pasta); deletarArquivos = true }.emitir()
		assertTrue(erp.exists())
		assertTrue(man.exists())
	}
}
