/*
 * Retrofit interface for the notification operation: reading its properties and posting an ERP
 * notification as a raw RequestBody built by the caller, which returns a StatusDaRequisicao.
 */
package br.com.fenlenix.agentes.integrador.client.notificacao

import br.com.fenlenix.agentes.integrador.model.StatusDaRequisicao
import br.com.fenlenix.agentes.integrador.model.notificacao.PropriedadesOperacaoDeNotificacao
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificacaoService {

    @POST("/v1/integrador/notificacao/get-propriedades")
    fun getPropriedades(): Call<PropriedadesOperacaoDeNotificacao>

    @POST("/v1/integrador/notificacao/notificacao-de-erp")
    fun notificar(@Body requisicaoDeNotificacao: RequestBody): Call<StatusDaRequisicao>
}
