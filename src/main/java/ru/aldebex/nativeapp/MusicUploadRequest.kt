/*
 * Uploads raw bytes with mime as the content type and discards the reply; an invalid mime string
 * throws inside runCatching and becomes a failure.
 */
package ru.aldebex.nativeapp

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun musicUploadRequest(bytes: ByteArray, mime: String, token: String, title: String, artist: String?): Result<Unit> =
    runCatching {
        val body = bytes.toRequestBody(mime.toMediaType())
        Api.authed(musicUploadRequestFactory(body, title, artist), token)
        Unit
    }
