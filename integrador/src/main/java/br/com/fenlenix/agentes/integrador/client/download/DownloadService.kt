/*
 * Retrofit interface for the download operation: reading its properties, fetching a batch of files
 * described by a RequisicaoDeDownload, and reporting the last processed NSU back through
 * AtualizaNSU. BaixadorDeArquivos calls downloadArquivos and then atualizarNSU, in that order, for
 * each batch.
 */
package br.com.fenlenix.agentes.integrador.client.download

import br.com.fenlenix.agentes.integrador.model.download.AtualizaNSU
import br.com.fenlenix.agentes.integrador.model.download.PropriedadesOperacaoDeDownload
import br.com.fenlenix.agentes.integrador.model.download.RequisicaoDeDownload
import br.com.fenlenix.agentes.integrador.model.download.RespostaDeDownload
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface DownloadService {

    @POST("/v1/integrador/download/get-propriedades")
    fun getPropriedades(): Call<PropriedadesOperacaoDeDownload>

    @POST("/v1/integrador/download/atualizar-nsu")
    fun atualizarNSU(@Body atualizaNSU: AtualizaNSU): Call<Void>

    @POST("/v1/integrador/download/download-arquivos")
    fun downloadArquivos(@Body requisicaoDeDownload: RequisicaoDeDownload) : Call<RespostaDeDownload>
}
