/*
 * Writes a short text note for each file whose upload step failed. The note goes into one of three
 * folders under the installation's logs directory, and the method the caller picks decides which
 * folder. Each folder is resolved and created lazily, the first time a note of that kind is
 * written. A failure while writing the note is logged, not thrown.
 */
package br.com.fenlenix.agentes.integrador.controller.upload

import br.com.fenlenix.agentes.integrador.Propriedades
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.LoggerFactory

object ErroOperacaoUpload {

    /**
     * Lazy, so the folder is created only on first use; createDirectories also creates any missing
     * parent folders.
     */
    private val pathErro: Path by lazy {
        Paths.get(Propriedades.localInstalacao, "logs", "guarda-automatica-erro").let {
            if (Files.notExists(it)) Files.createDirectories(it)
            return@lazy it
        }
    }

    private val pathNaoTratado: Path by lazy {
        Paths.get(Propriedades.localInstalacao, "logs", "guarda-automatica-nao-tratado").let {
            if (Files.notExists(it)) Files.createDirectories(it)
            return@lazy it
        }
    }

    private val pathSemPermissao: Path by lazy {
        Paths.get(Propriedades.localInstalacao, "logs", "guarda-automatica-sem-permissao").let {
            if (Files.notExists(it)) Files.createDirectories(it)
            return@lazy it
        }
    }

    /**
     * A null message, such as a null exception message passed in by a caller, falls back to the
     * same default text.
     */
    fun registrarErro(file: File, mensagem: String? = "Falha não tratada") {
        registrar(file, pathErro, mensagem ?: "Falha não tratada")
    }

    fun registrarNaoTratado(file: File) {
        registrar(file, pathNaoTratado, "O documento não é tratado pelo sistema.")
    }

    fun registrarSemPermissao(file: File) {
        registrar(file, pathSemPermissao, "O usuário não tem permissão para o arquivo.")
    }

    private fun registrar(file: File, dir: Path, mensagem: String) {
        try {
            // The note is named after the file's base name plus .txt, so files that share a base
            // name share a note: both a.xml and a.pdf map to a.txt.
            Paths.get(dir.toString(), "${file.nameWithoutExtension}.txt").toFile().let {
                // writeText replaces any existing note, and appendText then adds the description
                // without a trailing newline.
                it.writeText("Caminho: ${file.path}\n")
                it.appendText("Descrição: $mensagem")
            }
        } catch (e: Exception) {
            // Only the file path is logged here, not the exception.
            val logger = LoggerFactory.getLogger(ErroOperacaoUpload::class.java)
            logger.error("Falha ao registrar o erro na operação. Arquivo do processo: ${file.path}")
        }

    }

}
