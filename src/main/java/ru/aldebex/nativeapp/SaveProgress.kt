/*
 * Sends one media item's playback position to the progress endpoint, building the JSON body here
 * and passing it to SaveProgressRequest through Api.authed.
 */
package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun saveProgressRequest(
    mediaId: String,
    position: Double,
    token: String,
    duration: Double?,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val json = JSONObject().put("mediaId", mediaId).put("position", position)
        // duration (сек) передаётся только если она известна (> 0).
        if (duration != null && duration > 0) json.put("duration", duration)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        Api.authed(SaveProgressRequest(body), token)
        // The reply from Api.authed is discarded, so success only means that no exception was
        // thrown.
        Unit
    }
}
