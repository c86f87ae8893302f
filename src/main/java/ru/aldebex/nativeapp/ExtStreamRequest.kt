/*
 * Turns an external item's id into a playable URL: the id is split on colons, the provider part
 * picks an endpoint, and the url field of the JSON reply from Api.authed is returned.
 */
package ru.aldebex.nativeapp

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** `ext:<provider>:<id>` → прямая ссылка (archive/peertube); для прочих провайдеров — пустая строка. */
class ExtStreamRequest(private val item: Api.Item, private val token: String) {
    suspend operator fun invoke(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val parts = item.id.split(":")
            val prov = parts.getOrElse(1) { "" }
            // Joining the rest back with colons keeps ids that contain colons whole, so
            // "ext:archive:a:b" gives ext "a:b".
            val ext = parts.drop(2).joinToString(":")
            val path = when (prov) {
                "archive" -> "/api/archive/stream?id=" + URLEncoder.encode(ext, "UTF-8")
                "peertube" -> "/api/peertube/stream?id=" + URLEncoder.encode(ext, "UTF-8")
                else -> return@runCatching ""
            }
            val json = Api.authed({ t -> Request.Builder().url("https://streamhost.example" + path)
                .header("authorization", "Bearer $t").build() }, token)
            // optString returns an empty string when the reply has no url field.
            JSONObject(json).optString("url")
        }
    }
}
