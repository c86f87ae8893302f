/*
 * Posts the nickname and password as JSON and reads tokens from the reply; runCatching turns every
 * thrown error into a failed Result.
 */
package ru.aldebex.nativeapp

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

fun loginRequest(nickname: String, password: String): Result<Api.Tokens> = runCatching {
    val json = JSONObject().put("login", nickname).put("password", password).toString()
    val body = json.toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url("https://backend.example/api/auth/login").post(body).build()
    Api.http.newCall(req).execute().use { res ->
        val text = res.body?.string().orEmpty()
        // A non-2xx status throws, keeping the code and up to 120 characters of the body.
        if (!res.isSuccessful) error("Сервер ответил ${res.code}: ${text.take(120)}")
        // Tokens may be nested under "tokens" or sit at the top level
        val obj = JSONObject(text).let { it.optJSONObject("tokens") ?: it }
        // A missing accessToken throws; a missing refreshToken gives an empty string.
        Api.Tokens(obj.getString("accessToken"), obj.optString("refreshToken"))
    }
}
