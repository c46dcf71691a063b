/*
 * Shared fake integration API for all integrador tests. The dispatcher records every request and
 * answers the authentication path with a fixed token. Other paths get the body and header delay
 * registered through responder, or 404 when none is registered. Init starts the server, registers
 * the upload properties route, and boots Main's Spring context pointed at the server. It then sets
 * a temporary install directory and loads the upload properties, so any test only has to touch the
 * object first.
 */
package br.com.fenlenix.agentes.integrador

import br.com.fenlenix.agentes.integrador.controller.upload.PropriedadesOperacaoDeUploadService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.springframework.boot.builder.SpringApplicationBuilder

/**
 * Um MockWebServer para toda a execução, no papel da API de integração. O contexto Spring de Main
 * preenche Propriedades antes que qualquer serviço Retrofit seja criado.
 */
object ApiDeTeste {
	const val TOKEN = "token-de-teste"
	const val CNPJ = "11222333000181"
	val servidor = MockWebServer()
	/**
	 * Keyed by the full request path; responder adds the /v1/integrador/ prefix and the dispatcher
	 * looks up request.path, so both forms must match.
	 */
	private val respostas = ConcurrentHashMap<String, String>()
	/**
	 * Never cleared, so it also holds requests from earlier tests in the same run.
	 */
	private val recebidas = CopyOnWriteArrayList<RecordedRequest>()
	private val atrasos = ConcurrentHashMap<String, Long>()

	init {
		// O despachante roda em outra thread: lendo os campos deste objeto, esperaria o fim deste init.
		val respostas = respostas
		val recebidas = recebidas
		val atrasos = atrasos
		servidor.dispatcher = object : Dispatcher() {
			override fun dispatch(request: RecordedRequest): MockResponse {
				recebidas.add(request)
				val corpo = if (request.path == "/v1/autenticacao") """{"token":"$TOKEN"}""" else respostas[request.path]
				// A registered body waits its delay in milliseconds before the headers go out, 0
				// when none is set.
				return corpo?.let { MockResponse().setBody(it).setHeadersDelay(atrasos[request.path] ?: 0, TimeUnit.MILLISECONDS) } ?: MockResponse().setResponseCode(404)
			}
		}
		servidor.start()
		// Registered before the context starts and loadPropriedades runs, so a request they make
		// to this route gets a body that lists CNPJ as the only establishment.
		responder("upload/get-propriedades", """{"docEstabelecimentos":["$CNPJ"]}""")
		SpringApplicationBuilder(Main::class.java).run("--id=teste", "--api.url.prod=${servidor.url("/")}")
		Propriedades.localInstalacao = Files.createTempDirectory("integrador").toString()
		PropriedadesOperacaoDeUploadService.loadPropriedades()
	}

	/**
	 * Registering a route again replaces its body and resets its delay to the given value, which
	 * defaults to 0.
	 */
	fun responder(rota: String, corpo: String, atraso: Long = 0) {
		respostas["/v1/integrador/$rota"] = corpo
		atrasos["/v1/integrador/$rota"] = atraso
	}

	/**
	 * Returns the recorded requests for that route in arrival order, so callers compare counts or
	 * take last().
	 */
	fun recebidas(rota: String) = recebidas.filter { it.path == "/v1/integrador/$rota" }

	fun status(status: String) = """{"status":"$status","statusDescricao":"ok"}"""

	/**
	 * The default chave is a whole chNFe element, so passing an empty string leaves the document
	 * with no key element.
	 */
	fun nfeProc(pasta: File, nome: String, cnpj: String = CNPJ, dhEmi: String = "2019-12-01T10:00:00-03:00", chave: String = "<chNFe>35191211222333000181550010000000011000000010</chNFe>") =
		File(pasta, nome).apply {
			writeText("<nfeProc><NFe><ide><dhEmi>$dhEmi</dhEmi></ide><emit><CNPJ>$cnpj</CNPJ></emit></NFe><protNFe><infProt>$chave</infProt></protNFe></nfeProc>")
		}
}
