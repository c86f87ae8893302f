/*
 * Builds an authorised GET for local search, adding the caller's already URL-encoded query
 * unchanged.
 */
package ru.aldebex.nativeapp

import okhttp3.Request

internal class SearchLocalRequest(private val enc: String) : (String) -> Request {
    override fun invoke(t: String): Request = Request.Builder()
        .url("https://media-hub.example/api/search?q=$enc")
        .header("authorization", "Bearer $t").build()
}
