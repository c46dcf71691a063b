/*
 * Fetches emission operation properties from a remote service and exposes them as lazy values. The
 * first read of any public value triggers one synchronous call through execute(). A non-success
 * status throws FalhaDeConexaoException with the status code, message and error body. A failed
 * initialization is not cached, so the next read tries the call again.
 */
package br.com.fenlenix.agentes.integrador.helper

import br.com.fenlenix.agentes.integrador.FalhaDeConexaoException
import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.emissao.EmissaoService
import br.com.fenlenix.agentes.integrador.model.emissao.PropriedadesOperacaoDeEmissao
import org.slf4j.LoggerFactory
import java.io.File

/**
 * Classe helper para fornecer as propriedades de operação
 *
 */
class PropriedadesOperacaoDeEmissaoHelper {

    private val log = LoggerFactory.getLogger(PropriedadesOperacaoDeEmissaoHelper::class.java)

    private val service: EmissaoService by lazy {
        ServiceGenerator().createService(EmissaoService::class.java)
    }

    private val props: PropriedadesOperacaoDeEmissao by lazy {
        val response = service
                .getPropriedades()
                .execute()

        if (response.isSuccessful) {
            response.body()!!
        } else {
            // The error body is read at most once here, and it is skipped when it is null.
            throw FalhaDeConexaoException("Status ${response.code()} - ${response.message()} >> ${response.errorBody()?.string()}")
        }
    }

    val diretorios : List<File> by lazy {
        val listaDeDiretorios = mutableListOf<File>()
        props.diretorios.map { File(it) }
                .forEach {
                    // Entries that are missing, not directories, hidden or unreadable are logged
                    // and dropped. The list can therefore be shorter than the configured one, or
                    // empty.
                    if(it.isDirectory && it.exists() && !it.isHidden && it.canRead())
                        listaDeDiretorios.add(it)
                    else
                        log.error("O diretório [${it.path}] não é um diretório válido ou não pode ser lido. ")
                }

        listaDeDiretorios
    }

    val quantidade : Int by lazy {
        // These values are passed through unchanged, with no defaults.
        props.quantidade
    }

    val periodo : Long by lazy {
        props.periodo
    }

    val deletarArquivos : Boolean by lazy {
        props.deletarArquivos
    }
}
