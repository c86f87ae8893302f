package ru.aldebex.nativeapp

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Гибридный поиск: локальная библиотека + внешний поиск, результаты объединяются.
 * Каждый запрос защищён runCatching — недоступный источник тихо отдаёт
 * пустой список, а не роняет весь поиск. Результаты youtube отбрасываются,
 * дубли по названию убираются.
 */
internal suspend fun searchRequest(q: String, token: String): Result<List<Api.Item>> = withContext(Dispatchers.IO) {
    runCatching {
        // URLEncoder encodes spaces as "+", so "a b" becomes "a+b".
        val enc = URLEncoder.encode(q, "UTF-8")
        // An inner failure yields an empty list, so the outer runCatching fails only if encoding
        // throws.
        val local = runCatching {
            val s = Api.authed(SearchLocalRequest(enc), token)
            val a = JSONObject(s).optJSONArray("items") ?: JSONArray()
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Api.Item(o.optString("id"), o.optString("title").ifBlank { "Без названия" },
                    o.optString("provider", "video"),
                    o.optString("thumbnailUrl").takeIf { it.isNotBlank() && it != "null" })
            }
        }.getOrElse { emptyList() }
        val ext = runCatching {
            val s = Api.authed(SearchExternalRequest(enc), token)
            val a = JSONObject(s).optJSONArray("items") ?: JSONArray()
            // /api/discover отдаёт поле `externalId`: id собирается из провайдера и externalId.
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val prov = o.optString("provider", "video")
                val ext = o.optString("externalId", "")
                // Without externalId the id degrades to "ext:<provider>:", and several items can
                // then share one id.
                Api.Item("ext:$prov:$ext", o.optString("title").ifBlank { "Без названия" }, prov,
                    o.optString("thumbnailUrl").takeIf { it.isNotBlank() && it != "null" })
            }
        }.getOrElse { emptyList() }
        (local + ext).filter { it.provider != "youtube" }.distinctBy { it.title }
    }
}
