/*
 * Downloads one batch of files for an establishment and document type, writes each file into the
 * directory given by the server, then reports the last written NSU back. Each file arrives
 * Base64-encoded and compressed, and is decoded, decompressed and saved as UTF-8 text. A failing
 * file is rethrown out of executar before atualizarNSU runs, so the NSU is not advanced, though
 * files already written stay on disk.
 */
package br.com.fenlenix.agentes.integrador.controller.download

import br.com.fenlenix.agentes.integrador.ServiceGenerator
import br.com.fenlenix.agentes.integrador.client.download.DownloadService
import br.com.fenlenix.agentes.integrador.model.download.AtualizaNSU
import br.com.fenlenix.agentes.integrador.model.download.RequisicaoDeDownload
import br.com.fenlenix.agentes.integrador.utils.decompress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import kotlin.text.Charsets
import org.slf4j.LoggerFactory

object BaixadorDeArquivos {

    private val log = LoggerFactory.getLogger(BaixadorDeArquivos::class.java)
    private val service = ServiceGenerator().createService(DownloadService::class.java)

    fun executar(req: RequisicaoDeDownload) {
        val startNow = System.currentTimeMillis()
        log.info("[${req.docEstabelecimento}, ${req.tipoDocumento}] Baixando lote...")
        // The call runs synchronously, and network exceptions propagate to the caller.
        val response = service.downloadArquivos(req).execute()

        if (response.isSuccessful) {
            val download = response.body()
            // A successful response with no body throws here.
            val arquivos = download!!.arquivos

            log.info("[${req.docEstabelecimento}, ${req.tipoDocumento}] Tamanho do lote: ${arquivos.size}")

            if (arquivos.isNotEmpty()) {
                // The directory is read only when the batch has files, and it must then be
                // non-null.
                val dir = Paths.get(download.diretorio!!)
                criarSeNaoExistir(dir)

                // Holds the NSU of the last file written in list order, which need not be the
                // largest NSU.
                var ultimoNSU: Long? = null

                var qtd = 0
                log.info("[#1] [${req.docEstabelecimento}, ${req.tipoDocumento}] Arquivos do Lote ${arquivos.associate { Pair(it.nsu, it.nomeArquivo) }}")
                for (arquivo in arquivos) {
                    try {
                        val path = Paths.get(dir.toString(), arquivo.nomeArquivo)
                        val base = dir.toAbsolutePath().normalize()
                        val destino = path.toAbsolutePath().normalize()
                        // Rejects names that normalize outside the directory, such as "../x.xml",
                        // and names that resolve to the directory itself, such as ".".
                        if (!destino.startsWith(base) || destino == base) {
                            throw IllegalStateException("[#1] [${req.docEstabelecimento}, ${req.tipoDocumento}] Nome de arquivo inválido: ${arquivo.nomeArquivo} - NSU: ${arquivo.nsu}")
                        }
                        val xml = Base64.getDecoder().decode(arquivo.arquivoXml).decompress()
                        // The default options create the file or truncate an existing one, so a
                        // repeated name overwrites the earlier file.
                        Files.newBufferedWriter(path).use {
                            it.write(xml.toString(Charsets.UTF_8))
                        }

                        if (Files.exists(path) && Files.size(path) > 0L) {
                            log.info("[#1] [${req.docEstabelecimento}, ${req.tipoDocumento}] Arquivo baixado: $path - NSU: ${arquivo.nsu}")
                            ultimoNSU = arquivo.nsu
                            qtd++
                        } else {
                            throw IllegalStateException("[#1] [${req.docEstabelecimento}, ${req.tipoDocumento}] O arquivo $path - NSU: ${arquivo.nsu} não foi gravado!")
                        }
                    } catch (e: Throwable) {
                        log.error("[#1] [${req.docEstabelecimento}, ${req.tipoDocumento}] O arquivo ${arquivo.nomeArquivo} - NSU: ${arquivo.nsu} não foi gravado!", e)
                        // Rethrowing ends the loop, so later files and the NSU update are skipped.
                        throw e
                    }
                }

                log.info("[${req.docEstabelecimento}, ${req.tipoDocumento}] Total de arquivos baixados pelo lote: $qtd")
                // Atualiza o NSU
                service.atualizarNSU(AtualizaNSU(req.docEstabelecimento, req.tipoDocumento, ultimoNSU !!)).execute()

                val endNow = System.currentTimeMillis()
                val total = (endNow - startNow)
                // For example, 2500 ms elapsed is logged as 2.5 seconds.
                log.info("[${req.docEstabelecimento}, ${req.tipoDocumento}] Lote baixado em ${(total / 1000.0)} segundos")
            } else {
                log.info("[${req.docEstabelecimento}, ${req.tipoDocumento}] Não foram encontrados mais arquivo para baixar.")
            }
        } else {
            log.error("[${req.docEstabelecimento}, ${req.tipoDocumento}] Status ${response.code()} - ${response.message()} >> ${response.errorBody()?.string()}")
        }
    }

    private fun criarSeNaoExistir(dir: Path) {
        if (Files.notExists(dir)) {
            // mkdirs also creates any missing parent directories.
            dir.toFile().mkdirs()
        }
    }
}
