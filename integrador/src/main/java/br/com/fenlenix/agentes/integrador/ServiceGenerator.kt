/*
 * Builds Retrofit service proxies on Propriedades.apiURL whose every request carries the current
 * bearer token and this installation's identity headers. The Retrofit and OkHttp builders are
 * fields shared across calls, and createService reconfigures them each time. The base URL is read
 * at construction, so a generator must be created only after Propriedades is loaded.
 */
package br.com.fenlenix.agentes.integrador

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceGenerator {

    private val builder: Retrofit.Builder = Retrofit.Builder()
        .baseUrl(Propriedades.apiURL)
        .addConverterFactory(GsonConverterFactory.create())

    private var retrofit: Retrofit = builder.build()

    private val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()


    // set your desired log level
    private val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)

    fun <S> createService(serviceClass: Class<S>): S {
        // Clearing first keeps repeated createService calls on the same generator from stacking
        // duplicate logging and header interceptors.
        httpClient.interceptors().clear()
        httpClient.connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(logging)

        // The token is looked up on every request, so a token cleared by Autenticar's reset thread
        // is fetched anew on the next call. If no token is available, the header reads "Bearer
        // null".
        httpClient.addInterceptor { chain ->

            val original = chain.request()

            // Request customization: add request headers

            val requestBuilder = original.newBuilder()
                .header("Authorization", "Bearer ${Autenticar.getToken()?.token}")
                .header("remote-host", Propriedades.hostName)
                .header("local-instalacao", Propriedades.localInstalacao)
                .header("sistema-operacional", Propriedades.sistemaOperacional)
                .header("versao", Propriedades.versao)

            val request = requestBuilder.build()

            chain.proceed(request)
        }


        // Setting the client on the shared builder replaces the default client used by the
        // retrofit built at construction.
        builder.client(httpClient.build())

        retrofit = builder.build()

        return retrofit.create(serviceClass)
    }

}
