package ru.aldebex.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** Новейшая версия приложения и ссылка на её APK; без токена. */
class AppVersionRequest {
    suspend operator fun invoke(): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url("${Api.BASE}/api/app/version").build()
            Api.http.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) error("Версия: ${res.code}")
                val o = JSONObject(text)
                // getString makes a missing version or apkUrl fail the Result. The pair is
                // (version, apkUrl).
                o.getString("version") to o.getString("apkUrl")
            }
        }
    }
}
