/*
 * Retrofit interface for the integrator's core endpoints: obtaining a Token by sending the
 * integration id in the "Id-Integracao" header, registering the integrator, and reading the
 * activation-control state. Callers run each returned Call.
 */
package br.com.fenlenix.agentes.integrador.client

import br.com.fenlenix.agentes.integrador.model.ControleDeAtivacao
import br.com.fenlenix.agentes.integrador.model.Token
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface IntegradorService {

    @GET("/v1/autenticacao")
    fun autenticar(@Header("Id-Integracao") idIntegracao: String): Call<Token>

    @POST("/v1/integrador/registrar-integrador")
    fun registrar(): Call<Void>

    @POST("/v1/integrador/controle-de-ativacao")
    fun controleDeAtivacao(): Call<ControleDeAtivacao>
}
