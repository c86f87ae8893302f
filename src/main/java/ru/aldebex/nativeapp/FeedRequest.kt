/*
 * Fetches a random feed through Api.authed on the IO dispatcher and converts each entry of items
 * into an Api.Item, with any thrown exception held in a failed Result.
 */
package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** Случайная подборка для ленты; ответ без `items` — пустой список. */
class FeedRequest(private val token: String) {
    suspend operator fun invoke(): Result<List<Api.Item>> = withContext(Dispatchers.IO) {
        runCatching {
            val json = Api.authed({ t -> Request.Builder().url("https://streamhost.example/api/feed/random")
                .header("authorization", "Bearer $t").build() }, token)
            val arr = JSONObject(json).optJSONArray("items") ?: return@runCatching emptyList<Api.Item>()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Blank titles get a placeholder; a thumbnail that is blank or the literal text
                // "null" becomes null.
                Api.Item(o.optString("id"), o.optString("title").ifBlank { "Без названия" },
                    o.optString("provider", "video"),
                    o.optString("thumbnailUrl").takeIf { it.isNotBlank() && it != "null" })
            }
        }
    }
}
