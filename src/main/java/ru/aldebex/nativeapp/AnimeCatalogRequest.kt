package ru.aldebex.nativeapp

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** Страница [page] (с 1) каталога аниме по запросу [q] и число страниц; без токена. */
class AnimeCatalogRequest(private val q: String, private val page: Int) {
    /**
     * Runs the blocking call on the IO dispatcher, and runCatching turns any throw, including a
     * bad status or bad JSON, into a failed Result.
     */
    suspend operator fun invoke(): Result<Pair<List<Api.AnimeRelease>, Int>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("${Api.BASE}/api/anime/catalog?q=${URLEncoder.encode(q, "UTF-8")}&page=$page").build()
            Api.http.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) error("Каталог: ${res.code}")
                val obj = JSONObject(text)
                // A missing "items" array gives an empty page, not a failure.
                val arr = obj.optJSONArray("items") ?: JSONArray()
                // Zero or negative numbers mean the server does not know the year or the episode count.
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // getInt makes a missing id fail the whole page; a blank title gets a
                    // placeholder.
                    Api.AnimeRelease(o.getInt("id"), o.optString("title").ifBlank { "Без названия" },
                        o.optString("cover").takeIf { it.isNotBlank() && it != "null" },
                        o.optInt("year").takeIf { it > 0 }, o.optInt("episodes").takeIf { it > 0 },
                        o.optBoolean("ongoing"))
                } to obj.optInt("pages", 1)
            }
        }
    }
}
