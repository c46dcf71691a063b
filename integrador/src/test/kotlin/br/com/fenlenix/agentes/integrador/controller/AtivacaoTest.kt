/*
 * Tests how update(null, ControleDeAtivacao) switches the periodic operations. Status 1 starts a
 * cycle that keeps running, and 0 stops it. A stop that arrives in the middle of a send lets that
 * send finish and the file leave the folder.
 */
package br.com.fenlenix.agentes.integrador.controller

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import br.com.fenlenix.agentes.integrador.controller.emissao.OperacaoDeEmissao
import br.com.fenlenix.agentes.integrador.controller.notificacao.OperacaoDeNotificacao
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AtivacaoTest {
	private val api = ApiDeTeste

	/**
	 * The test counts cycles by the emission properties requests, one per cycle.
	 */
	private fun ciclos() = api.recebidas("emissao/get-propriedades").size

	@Test
	fun `o status 1 roda o ciclo da operacao e o 0 o para`() {
		// The short period lets more than one cycle run within the 1 s sleep.
		api.responder("emissao/get-propriedades", """{"periodo":100}""")
		OperacaoDeEmissao.update(null, ControleDeAtivacao().apply { statusOperacaoEmissao = 1 })
		Thread.sleep(1000)
		assertTrue(ciclos() > 1)

		OperacaoDeEmissao.update(null, ControleDeAtivacao().apply { statusOperacaoEmissao = 0 })
		// The 300 ms pause lets a cycle already under way finish before the count is taken as the
		// stopped baseline.
		Thread.sleep(300)
		val parado = ciclos()
		Thread.sleep(1000)
		assertEquals(parado, ciclos())
	}

	@Test
	fun `o 0 no meio de um envio deixa o envio terminar e o arquivo sair da pasta`() {
		val pasta = Files.createTempDirectory("notificacao").toFile()
		val arquivo = File(pasta, "pedido.erp.json").apply { writeText("{}") }
		api.responder("notificacao/get-propriedades", """{"periodo":100,"diretorios":["${pasta.path}"]}""")
		// The 1000 ms header delay keeps the send in flight long enough for the stop to arrive
		// during it.
		api.responder("notificacao/notificacao-de-erp", api.status("2"), atraso = 1000)
		val enviados = api.recebidas("notificacao/notificacao-de-erp").size
		OperacaoDeNotificacao.update(null, ControleDeAtivacao().apply { statusOperacaoNotificacao = 1 })
		// Polls until the server has recorded the new send, so the stop comes only after the send
		// has started.
		while (api.recebidas("notificacao/notificacao-de-erp").size == enviados) Thread.sleep(50)

		OperacaoDeNotificacao.update(null, ControleDeAtivacao().apply { statusOperacaoNotificacao = 0 })
		// Two seconds covers the 1 s delay. Exactly one extra request shows that the file was sent
		// once and not again after the stop.
		Thread.sleep(2000)
		assertFalse(arquivo.exists())
		assertEquals(enviados + 1, api.recebidas("notificacao/notificacao-de-erp").size)
	}
}
