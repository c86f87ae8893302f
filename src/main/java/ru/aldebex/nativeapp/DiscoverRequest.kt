/*
 * Runs a discover search against the external-provider endpoint on the IO dispatcher and maps each
 * returned entry into an Api.Item whose id has the form ext:<provider>:<externalId>, the form
 * ExtStreamRequest later splits.
 */
package ru.aldebex.nativeapp

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** Поиск у внешнего провайдера; ответ без `items` — пустой список, ошибка сети/разбора — неуспешный [Result]. */
class DiscoverRequest(private val q: String, private val provider: String, private val token: String) {
    suspend operator fun invoke(): Result<List<Api.Item>> = withContext(Dispatchers.IO) {
        runCatching {
            // URLEncoder uses form encoding, so a query such as "a b" is sent as "a+b".
            val enc = URLEncoder.encode(q, "UTF-8")
            val req = Request.Builder()
                .url("https://streamhost.example/api/discover?q=$enc&provider=$provider")
                .header("authorization", "Bearer $token").build()
            // use closes the response even when JSON parsing throws, and runCatching turns that
            // exception into a failed Result.
            Api.fastHttp.newCall(req).execute().use { res ->
                val arr = JSONObject(res.body?.string().orEmpty()).optJSONArray("items")
                    ?: return@use emptyList<Api.Item>()
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    // A missing provider falls back to "video", so an externalId of "42" gives the
                    // id "ext:video:42".
                    val prov = o.optString("provider", "video")
                    Api.Item(
                        "ext:$prov:${o.optString("externalId", "")}",
                        o.optString("title").ifBlank { "Без названия" },
                        prov,
                        o.optString("thumbnailUrl").takeIf { it.isNotBlank() && it != "null" })
                }
            }
        }
    }
}
