package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolve a YouTube url to its stream urls via the server.
 * Returns (video, audio) URLs; the audio URL is null when the server gives none.
 * Null outer = not a YouTube url / failed.
 */
internal suspend fun youtubeStreamRequest(embedUrl: String): Result<Pair<String, String?>?> =
    withContext(Dispatchers.IO) {
        runCatching {
            // YouTube ids are exactly 11 characters from [A-Za-z0-9_-]; the first match in the URL
            // wins.
            val id = Regex("(?:v=|/embed/|youtu\\.be/)([A-Za-z0-9_-]{11})")
                .find(embedUrl)?.groupValues?.getOrNull(1) ?: return@runCatching null
            // No authorization header is sent to this endpoint.
            val req = Request.Builder().url("https://app-server.example/api/yt/$id").build()
            Api.fastHttp.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@runCatching null
                val o = JSONObject(res.body?.string().orEmpty())
                val video = o.optString("video", "")
                if (video.startsWith("/")) {
                    val audio = o.optString("audio", "").takeIf { it.startsWith("/") }
                    return@runCatching Pair(
                        "https://app-server.example$video",
                        audio?.let { "https://app-server.example$it" },
                    )
                }
                // A success reply whose video is not a relative path also yields null.
                null
            }
        }
    }
