/*
 * Creates a File object for a fixed path and runs an empty runCatching block on it; building a
 * File does not touch the disk.
 */
@file:JvmName("TesteKt")

package br.com.fenlenix.agentes.integrador

import java.io.File

fun mains() {


    val f = File("/home/usuario/projeto/teste_integrador/notificacao/.bkp/teste.erp.json.20190801095952")


    f.runCatching {
    }
}
