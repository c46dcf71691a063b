/*
 * Keeps the upload-operation properties fetched from the remote service, reloading them 10 s after
 * start and then every 1800000 ms (30 min). Reads of docEstabelecimentos block until properties
 * are present, retrying the load every 5 s. The getter stores the value it read in its backing
 * field.
 */
package br.com.fenlenix.agentes.integrador.controller.upload

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.upload.UploadService
import br.com.fenlenix.agentes.integrador.model.upload.PropriedadesOperacaoDeUpload
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component
import retrofit2.Response

@Component
object PropriedadesOperacaoDeUploadService {
    private val logger : Logger = LoggerFactory.getLogger(PropriedadesOperacaoDeUploadService::class.java)
    @Volatile private var props : PropriedadesOperacaoDeUpload? = null
    var docEstabelecimentos : List<String>? = null
        get() {
            // Every read goes through waitIfNull, so a value given to the setter is replaced on
            // the next read.
            field = waitIfNull().docEstabelecimentos
            return field
        }
        set(value) {
            field = value
        }

    @Scheduled(initialDelay = 10000, fixedRate = 1800000)
    fun loadPropriedades() {
        try {
            val response: Response<PropriedadesOperacaoDeUpload> = ServiceGenerator().createService(UploadService::class.java).getPropriedades().execute()
            // An unsuccessful response is only logged. Its null body then clears props, so later
            // reads block until a reload succeeds.
            if (!response.isSuccessful) logger.error("Status ${response.code()} - ${response.message()} >> " + response.errorBody()?.string())
            props = response.body()
            logger.info(props.toString())
        } catch (e: Exception) {
            // When the call throws, props keeps its previous value.
            logger.error(e.message, e)
        }
    }

    /**
     * Retries every 5 s with no limit, and returns the properties it saw loaded, as a later reload
     * may set props back to null.
     */
    private fun waitIfNull(): PropriedadesOperacaoDeUpload {
        var carregadas = props
        while (carregadas == null){
            logger.info("Aguardando conexão")
            Thread.sleep(5000)
            loadPropriedades()
            carregadas = props
        }
        return carregadas
    }
}
