/*
 * Takes the picker's image URI and reads and base64-encodes the file off the main thread as a data
 * URL. It then uploads the data URL and, on success, saves and shows the returned avatar URL. The
 * busy flag and note are set before work starts, and busy is cleared on each path that follows.
 */
package ru.aldebex.nativeapp

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SettingsPhotoPick(private val busy: MutableState<Boolean>, private val note: MutableState<String>, private val token: String, private val context: Context, private val url: MutableState<String>) : (Uri?) -> Unit {
override fun invoke(uri: Uri?) {
            // A null URI returns before busy or note change.
            uri ?: return
            busy.value = true
            note.value = "Загружаю…"
            MainScope().launch {
                val dataUrl = withContext(Dispatchers.IO) {
                    runCatching {
                        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        // Files over 2 * 1024 * 1024 = 2,097,152 bytes give null, as do missing
                        // streams; runCatching also turns read errors into null.
                        bytes?.takeIf { it.size <= 2 * 1024 * 1024 }?.let {
                            // Falls back to image/jpeg when the resolver reports no type.
                            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                            "data:$mime;base64," + Base64.encodeToString(it, Base64.NO_WRAP)
                        }
                    }.getOrNull()
                }
                // Size and read failures both arrive here as null, so one message covers them.
                if (dataUrl == null) {
                    note.value = "Файл больше 2 МБ или не читается"
                    busy.value = false
                    return@launch
                }
                val r = Api.uploadAvatar(token, dataUrl)
                if (r.isSuccess) {
                    Prefs.saveAvatar(r.getOrThrow())
                    url.value = r.getOrThrow()
                    note.value = "Аватарка обновлена"
                }
                r.exceptionOrNull()?.let { note.value = it.message ?: "Не удалось загрузить" }
                // Runs after both success and failure of the upload.
                busy.value = false
            }
        }
}
