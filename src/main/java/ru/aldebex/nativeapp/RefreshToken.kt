/*
 * Exchanges the stored refresh token for a new access token with a POST on Api.fastHttp, then
 * saves the new access token, plus any rotated refresh token, to Prefs. Any exception, including a
 * malformed JSON reply, becomes a null result.
 */
package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Обновляет access-токен по refreshToken. Сохраняет новые токены в Prefs; возвращает
 * accessToken или null (refresh отсутствует, запрос не удался или ответ без accessToken).
 */
internal suspend fun refreshTokenRequest(): String? = withContext(Dispatchers.IO) {
    runCatching {
        val rt = Prefs.refresh() ?: return@runCatching null
        val req = Request.Builder()
            .url("https://media-hub.example/api/auth/refresh")
            .post(JSONObject().put("refreshToken", rt).toString()
                .toRequestBody("application/json".toMediaType()))
            .build()
        Api.fastHttp.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@use null
            val body = r.body?.string().orEmpty()
            // Reads the tokens from a nested "tokens" object when the reply has one, otherwise
            // from the root object.
            val tokens = JSONObject(body).let { it.optJSONObject("tokens") ?: it }
            val access = tokens.optString("accessToken", "").takeIf { it.isNotBlank() }
                ?: return@use null
            Prefs.save(access)
            // A blank or missing refreshToken leaves the stored one in place.
            tokens.optString("refreshToken").takeIf { it.isNotBlank() }?.let { Prefs.saveRefresh(it) }
            access
        }
    }.getOrNull()
}
