/*
 * Retrofit interface for the upload operation: reading its properties and sending one file as a
 * caller-built RequestBody, which returns a StatusDaRequisicao.
 */
package br.com.fenlenix.agentes.integrador.client.upload

import br.com.fenlenix.agentes.integrador.model.StatusDaRequisicao
import br.com.fenlenix.agentes.integrador.model.upload.PropriedadesOperacaoDeUpload
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UploadService {

    @POST("/v1/integrador/upload/get-propriedades")
    fun getPropriedades(): Call<PropriedadesOperacaoDeUpload>

    @POST("/v1/integrador/upload/upload-arquivo")
    fun uploadDeArquivo(@Body requisicaoDeUploadDeArquivo: RequestBody) : Call<StatusDaRequisicao>
}
