/*
 * Fetches a bearer token from the API and caches it, both when it is first needed and again after
 * a background thread has cleared it. getToken builds its Retrofit call from Propriedades.apiURL
 * and Propriedades.id, so those must be loaded before the first call. A 401 reply leads to
 * ShutDown.shutDownNow. Every caller shares the cached token, including the header interceptor in
 * ServiceGenerator.
 */
package br.com.fenlenix.agentes.integrador

import br.com.fenlenix.agentes.integrador.client.IntegradorService
import br.com.fenlenix.agentes.integrador.model.Token
import br.com.fenlenix.agentes.integrador.utils.ShutDown
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Autenticar {
    private val log: Logger = LoggerFactory.getLogger(Autenticar::class.java)

    private var token: Token? = null

    /**
     * Returns the cached token, or makes a synchronous authentication call when none is cached. A
     * null body leaves the cache empty, so the next call tries again. Network errors thrown by
     * execute reach the caller.
     */
    fun getToken(): Token? {
        if (token == null) {
            // This is a dedicated client and not one from ServiceGenerator, because that
            // interceptor calls getToken and would re-enter this method while the token is still
            // null.
            val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))

            val r: retrofit2.Response<Token> = Retrofit
                .Builder()
                .baseUrl(Propriedades.apiURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()
                .create(IntegradorService::class.java)
                .autenticar(Propriedades.id).execute()

            if (r.code() == 401) {
                log.error("${r.code()} - ${r.message()} : O usuário configurado não tem permissão para executar este serviço. O serviço será encerrado.")
                log.error("Encerrando o serviço...")

                ShutDown.shutDownNow()
            }

            token = r.body()
            token?.let { log.info("Token gerado") }

        }
        return token
    }

    fun setToken(token: Token?) {
        this.token = token
    }

    /**
     * The thread starts once, the first time the object is touched. An interrupt is only logged
     * and the loop goes on, so the thread keeps clearing the token for the life of the process.
     */
    init {
        thread {
            while (true) {
                try {

                    // reseta o Token de 30 em 30 min
                    Thread.sleep(1800 * 1000L)
                    log.info("Resetando Token...")

                    setToken(null)
                } catch (e: InterruptedException) {
                    log.warn(e.message)
                }
            }
        }
    }

}
