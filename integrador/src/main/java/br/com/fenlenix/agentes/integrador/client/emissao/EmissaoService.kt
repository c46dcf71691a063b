/*
 * Retrofit interface for the emission operation: reading its properties and posting a manifest
 * whose body is a raw RequestBody, so the caller chooses the serialized content and media type.
 */
package br.com.fenlenix.agentes.integrador.client.emissao

import br.com.fenlenix.agentes.integrador.model.StatusDaRequisicao
import br.com.fenlenix.agentes.integrador.model.emissao.PropriedadesOperacaoDeEmissao
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface EmissaoService {

    @POST("/v1/integrador/emissao/emitir-manifesto")
    fun emitirManifesto(@Body requisicaoDeEmissaoDoManifesto: RequestBody): Call<StatusDaRequisicao>

    @POST("/v1/integrador/emissao/get-propriedades")
    fun getPropriedades(): Call<PropriedadesOperacaoDeEmissao>
}
