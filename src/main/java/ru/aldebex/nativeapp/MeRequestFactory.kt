/*
 * Builds the profile GET request with the given token as Bearer authorization.
 */
package ru.aldebex.nativeapp

import okhttp3.Request

val meRequestFactory: (String) -> Request = { t ->
    Request.Builder().url("https://backend.example/api/auth/me")
        .header("authorization", "Bearer $t").build()
}
