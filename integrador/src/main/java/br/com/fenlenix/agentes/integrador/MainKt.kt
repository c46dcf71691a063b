/*
 * Entry point: starts the Spring context, then registers four operations as observers of
 * AtivacaoController and hands control to it. Spring's run returns only after its
 * CommandLineRunners finish, so Propriedades is filled before any observer or ServiceGenerator
 * reads it.
 */
@file:JvmName("MainKt")

package br.com.fenlenix.agentes.integrador

import br.com.fenlenix.agentes.integrador.controller.AtivacaoController
import br.com.fenlenix.agentes.integrador.controller.download.OperacaoDeDownload
import br.com.fenlenix.agentes.integrador.controller.emissao.OperacaoDeEmissao
import br.com.fenlenix.agentes.integrador.controller.notificacao.OperacaoDeNotificacao
import br.com.fenlenix.agentes.integrador.controller.upload.OperacaoDeUpload
import java.util.Properties
import org.springframework.boot.builder.SpringApplicationBuilder

fun main(args: Array<String>) {

    val props = Properties()
    // Sends the startup banner to the log instead of standard output, and always uses ANSI colour
    // output.
    props["spring.main.banner-mode"] = "log"
    props["spring.output.ansi.enabled"] = "always"


    SpringApplicationBuilder(Main::class.java)
        .properties(props)
        .run(*args)

    AtivacaoController.addObserver(OperacaoDeDownload)
    AtivacaoController.addObserver(OperacaoDeUpload)
    AtivacaoController.addObserver(OperacaoDeNotificacao)
    AtivacaoController.addObserver(OperacaoDeEmissao)
    AtivacaoController.executar()


}
