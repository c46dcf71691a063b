/*
 * Extension functions that wrap a File's contents or a byte array as an OkHttp request body
 * labelled application/json.
 */
@file:JvmName("ServiceGeneratorKt")

package br.com.fenlenix.agentes.integrador

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

fun File.toRequestBody(): RequestBody {
    return RequestBody.create(MediaType.parse("application/json"), this)
}

fun ByteArray.toRequestBody(): RequestBody {
    return RequestBody.create(MediaType.parse("application/json"), this)
}
