package br.com.fenlenix.agentes.integrador.utils

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date

// Move o arquivo para o subdiretório ".bkp"; se já existir lá, acrescenta um carimbo de data/hora ao nome.
fun File.mover() {
	// A missing file is only logged, not raised as an error.
	if (!exists()) {
		logger().info("O arquivo $path não existe.")
		return
	}
	val p = toPath()
	// The backup folder sits beside the file and is created on first use.
	val bkp = Paths.get(parent, ".bkp").apply {
		criarDiretorioSeNaoExistir()
	}
	try {
		bkp.toFile().let { file ->
			Files.move(p, Paths.get(file.path, name))
		}
	} catch (e: FileAlreadyExistsException) {
		// A name clash in the backup folder adds a millisecond timestamp suffix.
		bkp.toFile().let { file ->
			Files.move(p, Paths.get(file.path, "$name.${SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())}"))
		}
	}
}

fun File.deletar() {
	Files.deleteIfExists(toPath())
}

fun Path.criarDiretorioSeNaoExistir() {
	if(Files.notExists(this)) {
		Files.createDirectories(this)
	}
}
