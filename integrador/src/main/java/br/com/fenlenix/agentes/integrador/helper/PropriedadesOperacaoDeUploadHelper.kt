/*
 * Fetches upload settings from a remote service once and exposes them as read-only properties.
 * Nothing is fetched until the first property read, which builds the client and runs the blocking
 * request. A failed status throws FalhaDeConexaoException, and the next read retries the request.
 */
package br.com.fenlenix.agentes.integrador.helper

import br.com.fenlenix.agentes.integrador.FalhaDeConexaoException
import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.upload.UploadService
import br.com.fenlenix.agentes.integrador.model.upload.PropriedadesOperacaoDeUpload
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Deprecated(message = "Passar a usar PropriedadesOperacaoDeUploadService")
class PropriedadesOperacaoDeUploadHelper {

    private val log: Logger = LoggerFactory.getLogger(PropriedadesOperacaoDeUploadHelper::class.java)

    private val service by lazy { ServiceGenerator().createService(UploadService::class.java) }

    /**
     * Every public property reads through this, so they all share one response.
     */
    private val props: PropriedadesOperacaoDeUpload by lazy {
        val call = service.getPropriedades()
        val response = call.execute()
        if (response.isSuccessful) {
            response.body()!!
        } else {
            // The message holds the status code, the status text and the error body, if there is
            // one.
            throw FalhaDeConexaoException("Status ${response.code()} - ${response.message()} >> ${response.errorBody()?.string()}")
        }
    }

    val periodo by lazy { props.periodo }

    /**
     * Expects text such as "2024-01-31 23:59:00"; text in any other layout throws ParseException.
     */
    val dataDeCorte: Date by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            .parse(props.dataDeCorte)
    }

    val diretoriosParaIndexar: List<File> by lazy {
        val dirs = mutableListOf<File>()
        props.diretorios.map { File(it) }.forEach {
            // Missing, hidden, unreadable or non-directory paths are logged and skipped, so the
            // list may be empty.
            if (it.isDirectory && it.exists() && !it.isHidden && it.canRead())
                dirs.add(it)
            else
                log.error("O diret\u00f3rio [${it.path}] n\u00e3o \u00e9 um diret\u00f3rio v\u00e1lido ou n\u00e3o pode ser lido. ")
        }
        dirs
    }

    val quantidadeParaIntegrar by lazy { props.quantidadeParaIntegrar }

    val quantidadeParaIndexar by lazy { props.quantidadeParaIndexar }

    val deletarArquivosIntegrados by lazy { props.deletarArquivosIntegrados }

    val docEstabelecimentos by lazy { props.docEstabelecimentos }

}
