/*
 * Fetches the track list through Api.authed and maps each element of "items" to Api.Track; a
 * missing array gives an empty list.
 */
package ru.aldebex.nativeapp

import org.json.JSONArray
import org.json.JSONObject

suspend fun musicListRequest(token: String): Result<List<Api.Track>> = runCatching {
    val text = Api.authed(musicListRequestFactory, token)
    val arr = JSONObject(text).optJSONArray("items") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        Api.Track(
            id = o.optString("id"),
            title = o.optString("title"),
            artist = o.optString("artist").takeIf { it.isNotBlank() && it != "null" },
            duration = o.optInt("durationSeconds").takeIf { it > 0 },
        )
    }
}
