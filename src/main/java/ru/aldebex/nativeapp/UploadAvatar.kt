package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Upload an avatar data-URL to `/api/auth/avatar`. Returns the `avatarUrl`
 * from the server's reply (empty if it has none).
 */
internal suspend fun uploadAvatarRequest(dataUrl: String, token: String): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().put("dataUrl", dataUrl)
            .toString().toRequestBody("application/json".toMediaType())
        val raw = Api.authed({ t ->
            Request.Builder().url("https://app-server.example/api/auth/avatar")
                .post(body).header("authorization", "Bearer $t").build()
        }, token)
        // Any failure inside runCatching, including non-JSON text, becomes a failed Result; a
        // missing key gives "".
        JSONObject(raw).optString("avatarUrl")
    }
}
