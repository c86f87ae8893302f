/*
 * Builds the track-list GET request with the given token as Bearer authorization.
 */
package ru.aldebex.nativeapp

import okhttp3.Request

val musicListRequestFactory: (String) -> Request = { t ->
    Request.Builder().url("https://backend.example/api/music")
        .header("authorization", "Bearer $t").build()
}
