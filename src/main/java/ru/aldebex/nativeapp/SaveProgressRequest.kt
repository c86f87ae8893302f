package ru.aldebex.nativeapp

import okhttp3.Request
import okhttp3.RequestBody

/** POST /api/progress {mediaId, position, duration?} с токеном в заголовке authorization. */
internal class SaveProgressRequest(private val body: RequestBody) : (String) -> Request {
    /**
     * t is the access token that Api.authed supplies; the same body instance is reused for every
     * token it is called with.
     */
    override fun invoke(t: String): Request = Request.Builder()
        .url("https://media-hub.example/api/progress").post(body).header("authorization", "Bearer $t").build()
}
