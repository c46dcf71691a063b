/*
 * Retrofit interface for a GET to /v1/autenticacao that sends an Id-Integracao header and returns
 * the body as a String.
 */
package br.com.fenlenix.agentes.integrador

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface TesteRetrofitInterface {

    @GET("/v1/autenticacao")
    fun getToken(@Header("Id-Integracao") id: String): Call<String?>
}
