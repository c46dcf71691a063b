package br.com.fenlenix.agentes.integrador.controller

import br.com.fenlenix.agentes.integrador.ApiDeTeste
import br.com.fenlenix.agentes.integrador.controller.emissao.OperacaoDeEmissao
import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AtivacaoTest {
	private val api = ApiDeTeste

	private fun ciclos() = api.recebidas("emissao/get-propriedades").size

	@Test
	fun `o status 1 roda o ciclo da operacao e o 0 o para`() {
		api.responder("emissao/get-propriedades", """{"periodo":100}""")
		OperacaoDeEmissao.update(null, ControleDeAtivacao().apply { statusOperacaoEmissao = 1 })
		Thread.sleep(1000)
		assertTrue(ciclos() > 1)

		OperacaoDeEmissao.update(null, ControleDeAtivacao().apply { statusOperacaoEmissao = 0 })
		Thread.sleep(300)
		val parado = ciclos()
		Thread.sleep(1000)
		assertEquals(parado, ciclos())
	}
}
