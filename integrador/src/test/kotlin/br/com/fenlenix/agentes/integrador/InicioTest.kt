/*
 * Checks startup as ApiDeTeste performs it: Main's context fills Propriedades from the arguments
 * and the build info, requests carry the bearer token and host headers, and a blank id aborts
 * startup.
 */
package br.com.fenlenix.agentes.integrador

import br.com.fenlenix.agentes.integrador.controller.RegistrarIntegrador
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.boot.builder.SpringApplicationBuilder

class InicioTest {
	/**
	 * Referencing ApiDeTeste runs its init, which starts the server and the Spring context before
	 * any assertion.
	 */
	private val api = ApiDeTeste

	@Test
	fun `o contexto de Main preenche Propriedades e as requisicoes levam o token e os dados do host`() {
		val buildInfo = Properties().apply { load(InicioTest::class.java.getResourceAsStream("/META-INF/build-info.properties")) }
		assertEquals("teste", Propriedades.id)
		assertEquals(api.servidor.url("/").toString(), Propriedades.apiURL.toString())
		assertEquals(buildInfo["build.version"], Propriedades.versao)

		// An empty body still counts as registered, so the route answers 200 instead of 404.
		api.responder("registrar-integrador", "")
		RegistrarIntegrador.executar()
		val registro = api.recebidas("registrar-integrador").last()
		assertEquals("Bearer ${ApiDeTeste.TOKEN}", registro.getHeader("Authorization"))
		assertEquals(Propriedades.hostName, registro.getHeader("remote-host"))
		assertEquals(Propriedades.localInstalacao, registro.getHeader("local-instalacao"))
		assertEquals(Propriedades.sistemaOperacional, registro.getHeader("sistema-operacional"))
		assertEquals(Propriedades.versao, registro.getHeader("versao"))
	}

	@Test
	fun `um id em branco interrompe o inicio`() {
		try {
			val erro = assertThrows<IllegalStateException> {
				SpringApplicationBuilder(Main::class.java).run("--id=", "--api.url.prod=${api.servidor.url("/")}")
			}
			// The check's message arrives as the cause of the exception that Spring startup
			// throws.
			assertEquals("ID do usuário não informado!", erro.cause?.message)
		} finally {
			// Restores the id that the other tests expect, whatever the failed start left in it.
			Propriedades.id = "teste"
		}
	}
}
