/*
 * Loads one saved list through Api.authed on the IO dispatcher and maps its items into Api.Item
 * values, using the same field fallbacks as the feed request.
 */
package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** Сохранённое из списка [list], не более 100 записей; ответ без `items` — пустой список. */
class LibraryRequest(private val token: String, private val list: String) {
    suspend operator fun invoke(): Result<List<Api.Item>> = withContext(Dispatchers.IO) {
        runCatching {
            // The list name goes into the query exactly as given, and the server is asked for at
            // most 100 entries.
            val json = Api.authed({ t -> Request.Builder().url("https://streamhost.example/api/library?list=$list&limit=100")
                .header("authorization", "Bearer $t").build() }, token)
            (JSONObject(json).optJSONArray("items") ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Api.Item(o.optString("id"), o.optString("title").ifBlank { "Без названия" },
                        o.optString("provider", "video"),
                        o.optString("thumbnailUrl").takeIf { it.isNotBlank() && it != "null" })
                }
            }
        }
    }
}
