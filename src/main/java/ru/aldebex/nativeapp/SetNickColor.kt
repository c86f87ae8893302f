/*
 * Sends an authenticated PATCH that sets or clears the nickname color on the IO dispatcher, with
 * any thrown error returned as a failed Result.
 */
package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Set (or clear with `null`) the nick color with a `/api/auth/me` PATCH.
 */
internal suspend fun setNickColorRequest(color: String?, token: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // A null color becomes JSON null, so the key is still sent, as {"nickColor":null}.
        val body = JSONObject().put("nickColor", color ?: JSONObject.NULL)
            .toString().toRequestBody("application/json".toMediaType())
        Api.authed({ t ->
            Request.Builder().url("https://app-server.example/api/auth/me")
                .patch(body).header("authorization", "Bearer $t").build()
        }, token)
        // The reply from Api.authed is ignored, so only success or failure reaches the caller.
        Unit
    }
}
