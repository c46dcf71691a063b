/*
 * Holds process-wide settings that describe this installation and the API address. A Spring
 * CommandLineRunner fills them once the context has started. Other code reads the fields
 * statically, so a read before the runner has run throws, because the lateinit fields are still
 * unset. Each value is checked with require. A failed check throws IllegalArgumentException, which
 * makes the Spring application run fail.
 */
package br.com.fenlenix.agentes.integrador

import java.net.InetAddress
import java.net.URL
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.info.BuildProperties
import org.springframework.boot.system.ApplicationHome
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment
import org.springframework.stereotype.Component

@Component
object Propriedades {
    lateinit var id: String
    lateinit var localInstalacao: String
    lateinit var versao: String
    lateinit var hostName: String
    lateinit var sistemaOperacional: String
    lateinit var apiURL: URL

    @Configuration
    private class Load {
        @Autowired
        lateinit var env: Environment

        @Autowired
        lateinit var buildProperties: BuildProperties

        @Bean
        fun initLoad(): CommandLineRunner {
            return CommandLineRunner {
                // A missing id property fails the !! with NullPointerException; an id that is
                // present but blank fails the require below.
                id = env.getProperty("id")!!

                require(id.isNotBlank()) { "ID do usuário não informado!" }

                versao = buildProperties.version

                require(versao.isNotBlank()) { "Versão não encontrada!" }

                // When the local host cannot be resolved, the name falls back to a fixed marker
                // string instead of stopping startup.
                hostName = try {
                    val localHost = InetAddress.getLocalHost()
                    localHost.hostName
                } catch (e: Exception) {
                    val logger = LoggerFactory.getLogger(Load::class.java)

                    logger.error("Erro ao capturar hostname. ${e.cause}")

                    "erro-ao-capturar-nome"
                }

                LoggerFactory.getLogger(Load::class.java).info("Hostname $hostName")

                require(hostName.isNotBlank()) { "HostName não encontrado!" }

                // The directory of the running application's jar or classes, found through
                // ApplicationHome.
                localInstalacao = ApplicationHome(this.javaClass).dir.path

                require(localInstalacao.isNotBlank()) { "Local de instalação não encontrado!" }

                // Joins the three JVM system properties with spaces, for example a Linux amd64
                // machine gives a value like "Linux 5.4.0 amd64".
                sistemaOperacional = "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}"

                require(sistemaOperacional.isNotBlank()) { "Sistema Operacional não definido!" }

                val apiURLTemp: String? = env.getProperty("api.url.prod")

                // An absent or blank api.url.prod falls back to the built-in default address; a
                // malformed value throws MalformedURLException.
                apiURL = if (apiURLTemp.isNullOrBlank()) URL("https://api.integrador.example") else URL(apiURLTemp)


                LoggerFactory.getLogger(Load::class.java).info("Propriedades carregadas.")
            }

        }
    }

}
