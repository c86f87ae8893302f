/*
 * Downloads an update APK into a fixed file under the app cache and returns that file in a Result;
 * runCatching turns any thrown error, including a non-success HTTP status, into a failure.
 */
package ru.aldebex.nativeapp

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Download the apk to app cache/updates and return the file (no install). */
suspend fun downloadUpdate(url: String, context: Context): Result<File> = runCatching {
    val req = Request.Builder().url(url).build()
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    val resp = client.newCall(req).execute()
    // Closes the response before error() throws, so the connection is released.
    if (!resp.isSuccessful) { resp.close(); error("сервер ответил ${resp.code}") }
    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    // The fixed name means each download overwrites the previous one.
    val out = File(dir, "AldeBex-update.apk")
    resp.body!!.byteStream().use { input -> FileOutputStream(out).use { input.copyTo(it) } }
    out
}
