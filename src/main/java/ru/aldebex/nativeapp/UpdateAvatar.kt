/*
 * Sends an authenticated PATCH that sets or clears the profile avatar URL on the IO dispatcher,
 * with errors returned as a failed Result.
 */
package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** PATCH `/api/auth/me` with the new `avatarUrl` (or `null` to clear it), authed. */
internal suspend fun updateAvatarRequest(url: String?, token: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // A null url is sent as {"avatarUrl":null} rather than leaving the key out.
        val body = JSONObject().put("avatarUrl", url ?: JSONObject.NULL)
            .toString().toRequestBody("application/json".toMediaType())
        // The header uses the token t handed to the lambda by Api.authed, not the captured token.
        Api.authed({ t ->
            Request.Builder().url("https://app-server.example/api/auth/me")
                .patch(body).header("authorization", "Bearer $t").build()
        }, token)
        Unit
    }
}
