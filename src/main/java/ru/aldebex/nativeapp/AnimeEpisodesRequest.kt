package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** Серии релиза [releaseId]; hls — null у серии без потока. Без токена. */
class AnimeEpisodesRequest(private val releaseId: Int) {
    suspend operator fun invoke(): Result<List<Api.AnimeEpisode>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url("${Api.BASE}/api/anime/$releaseId/episodes").build()
            Api.http.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) error("Серии: ${res.code}")
                // A missing "items" array gives an empty list.
                val arr = JSONObject(text).optJSONArray("items") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Without an ordinal the position counts from 1, so the third item becomes
                    // episode 3.
                    val ordinal = o.optInt("ordinal", i + 1)
                    // A JSON null hls reads as "null" through optString on Android, so both count as no stream.
                    Api.AnimeEpisode(ordinal, o.optString("name").ifBlank { "Серия $ordinal" },
                        o.optString("hls").takeIf { it.isNotBlank() && it != "null" })
                }
            }
        }
    }
}
