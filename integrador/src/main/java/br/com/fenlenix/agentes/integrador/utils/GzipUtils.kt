package br.com.fenlenix.agentes.integrador.utils

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// Compacta os bytes no formato GZIP.
fun compress(bytes: ByteArray): ByteArray =
	ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

// Descompacta bytes no formato GZIP.
fun ByteArray.decompress(): ByteArray = GZIPInputStream(inputStream()).use { it.readBytes() }
