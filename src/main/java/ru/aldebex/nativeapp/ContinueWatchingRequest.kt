package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** Где пользователь остановился, последнее сначала; progress — доля просмотренного, null без длительности. */
class ContinueWatchingRequest(private val token: String) {
    suspend operator fun invoke(): Result<List<Api.Item>> = withContext(Dispatchers.IO) {
        runCatching {
            // The request is built from a lambda, so Api.authed supplies the token it sends.
            val json = Api.authed({ t -> Request.Builder().url("${Api.BASE}/api/progress")
                .header("authorization", "Bearer $t").build() }, token)
            (JSONObject(json).optJSONArray("items") ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // A missing or zero duration gives NaN or 0 here, and then no progress.
                    val duration = o.optDouble("duration").takeIf { it > 0 }
                    // Progress is position over duration, clamped to 0..1. For example, 30 s of
                    // 120 s gives 0.25, and 150 s of 120 s gives 1.0. Provider defaults to
                    // "video".
                    Api.Item(o.optString("id"), o.optString("title").ifBlank { "Без названия" },
                        o.optString("provider", "video"),
                        o.optString("thumbnailUrl").takeIf { it.isNotBlank() && it != "null" },
                        duration?.let { (o.optDouble("position", 0.0) / it).toFloat().coerceIn(0f, 1f) })
                }
            }
        }
    }
}
