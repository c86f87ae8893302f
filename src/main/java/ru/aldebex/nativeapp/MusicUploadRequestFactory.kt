/*
 * For each token, builds an authorized POST of the body with the title and artist sent as headers.
 */
package ru.aldebex.nativeapp

import java.net.URLEncoder
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Header values are URL-encoded because they must be ASCII; a null artist is sent as an empty
 * value.
 */
fun musicUploadRequestFactory(body: RequestBody, title: String, artist: String?): (String) -> Request = { t ->
    Request.Builder().url("https://backend.example/api/music").post(body)
        .header("authorization", "Bearer $t")
        .header("x-track-title", URLEncoder.encode(title, "UTF-8"))
        .header("x-track-artist", URLEncoder.encode(artist.orEmpty(), "UTF-8")).build()
}
