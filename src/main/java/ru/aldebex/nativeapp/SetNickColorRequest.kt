/*
 * Builds an authorised PATCH to the current user's endpoint, sending the caller's body unchanged
 * with the token as a bearer header.
 */
package ru.aldebex.nativeapp

import okhttp3.Request
import okhttp3.RequestBody

internal class SetNickColorRequest(private val body: RequestBody) : (String) -> Request {
    override fun invoke(t: String): Request = Request.Builder()
        .url("https://media-hub.example/api/auth/me").patch(body)
        .header("authorization", "Bearer $t").build()
}
