package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolve what to play for a card id. `ext:` cards are resolved locally;
 * any other id is fetched from the server with the auth token.
 */
internal suspend fun streamOfRequest(id: String, token: String): Result<Api.Media> = withContext(Dispatchers.IO) {
    // ext id = `ext:<provider>:<externalId>` — keep the provider so YouTube /
    // Rutube resolve to their embed iframe; anything else gets no embed url.
    if (id.startsWith("ext:")) {
        // For "ext:youtube:abc" parts are ["ext","youtube","abc"]; extra colons past the third
        // field are dropped from externalId.
        val parts = id.split(":")
        // A bare "ext:" still yields provider "" here, because split keeps the empty field;
        // "video" applies only when index 1 is absent.
        val provider = parts.getOrElse(1) { "video" }
        val externalId = parts.getOrElse(2) { "" }
        val embedUrl = when (provider) {
            "youtube" -> "https://www.youtube.com/embed/$externalId?enablejsapi=1&playsinline=1&rel=0"
            "rutube" -> "https://rutube.ru/play/embed/$externalId"
            else -> ""
        }
        // Returns without a network call or the token.
        return@withContext Result.success(Api.Media(provider, externalId, embedUrl))
    }
    runCatching {
        val req = Request.Builder()
            .url("https://app-server.example/api/media/$id")
            .header("authorization", "Bearer $token")
            .build()
        // This path uses Api.http directly, not Api.authed, so the token is never swapped on a
        // rejected call.
        Api.http.newCall(req).execute().use { res ->
            val raw = res.body?.string().orEmpty()
            if (!res.isSuccessful) error("Карточка: ${res.code}")
            val m = JSONObject(raw).getJSONObject("media")
            Api.Media(
                provider = m.optString("provider", "video"),
                externalId = m.optString("externalId", ""),
                embedUrl = m.optString("embedUrl", ""),
            )
        }
    }
}
