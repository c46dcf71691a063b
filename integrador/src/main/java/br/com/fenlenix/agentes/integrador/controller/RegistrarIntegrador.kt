/*
 * Repeats the registration request until the server answers with a success status, and only then
 * returns, so AtivacaoController starts polling only after registration. Exceptions are logged and
 * followed by a 15-second pause.
 */
package br.com.fenlenix.agentes.integrador.controller

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.IntegradorService
import org.slf4j.LoggerFactory

object RegistrarIntegrador {

    private val log = LoggerFactory.getLogger(RegistrarIntegrador::class.java)
    private val service = ServiceGenerator().createService(IntegradorService::class.java)

    fun executar() {

        while (true) {

            try {
                val response = service.registrar().execute()

                if (response.isSuccessful) {
                    log.info("Registro do Integrador OK.")
                    // This return is the only way out of the loop.
                    return
                } else {
                    log.warn("Falha ao verificar o registro do integrador. Tentando novamente...")
                }

            } catch (e: Exception) {
                log.error(e.message, e)
                Thread.sleep(1000L * 15)
            }
        }
    }
}
