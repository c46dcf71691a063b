/*
 * Loads notification operation properties from a remote service on first use and exposes them as
 * lazy values. Defaults are filled in when the period or quantity is missing. Reading any public
 * value runs a single synchronous fetch. A non-success status throws FalhaDeConexaoException and
 * leaves the properties uninitialized, so a later read repeats the request.
 */
package br.com.fenlenix.agentes.integrador.helper

import br.com.fenlenix.agentes.integrador.FalhaDeConexaoException
import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.notificacao.NotificacaoService
import br.com.fenlenix.agentes.integrador.model.notificacao.PropriedadesOperacaoDeNotificacao
import org.slf4j.LoggerFactory
import java.io.File

class PropriedadesOperacaoDeNotificacaoHelper {

    private val log = LoggerFactory.getLogger(PropriedadesOperacaoDeNotificacaoHelper::class.java)

    private val service: NotificacaoService by lazy {
        ServiceGenerator().createService(NotificacaoService::class.java)
    }

    private val props: PropriedadesOperacaoDeNotificacao by lazy {
        val response = service
                .getPropriedades()
                .execute()

        if (response.isSuccessful) {
            response.body()!!
        } else {
            throw FalhaDeConexaoException("Status ${response.code()} - ${response.message()} >> ${response.errorBody()?.string()}")
        }
    }

    val periodo : Long by lazy {
        // When the service sends no period, 45000 is used instead.
        props.periodo ?: 45000
    }

    val quantidade : Int by lazy {
        // When the service sends no quantity, 20 is used instead.
        props.quantidade ?: 20
    }

    val deletarArquivos : Boolean by lazy {
        props.deletarArquivos
    }

    val diretorios : List<File> by lazy {
        val listaDeDiretorios = mutableListOf<File>()
        props.diretorios.map { File(it) }
                .forEach {
                    // Paths that fail any of these checks are logged and skipped. The list is
                    // built once, so directories that become valid later are not picked up.
                    if(it.isDirectory && it.exists() && !it.isHidden && it.canRead())
                        listaDeDiretorios.add(it)
                    else
                        log.error("O diretório [${it.path}] não é um diretório válido ou não pode ser lido. ")
                }

        listaDeDiretorios
    }
}
