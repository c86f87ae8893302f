/*
 * Fetches the signed-in profile through Api.authed with meRequestFactory and maps the "user"
 * object to Api.Profile.
 */
package ru.aldebex.nativeapp

import org.json.JSONObject

suspend fun meRequest(token: String): Result<Api.Profile> = runCatching {
    val text = Api.authed(meRequestFactory, token)
    val u = JSONObject(text).optJSONObject("user") ?: JSONObject()
    Api.Profile(
        nickname = u.optString("nickname", "—"),
        avatarUrl = u.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        nickColor = u.optString("nickColor").takeIf { it.isNotBlank() && it != "null" },
    )
}
