/*
 * Trims the avatar URL field and sends it to the server when invoked. On success it saves the
 * value locally and sets a status note. On failure the note shows the error text.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class SettingsAvatarUpload(private val url: MutableState<String>, private val token: String, private val note: MutableState<String>) : () -> Unit {
override fun invoke() {
                            // Read before launching, so later edits to the field don't change what
                            // is sent.
                            val v = url.value.trim()
                            MainScope().launch {
                                // A blank URL is passed as null both here and to the local save.
                                val r = Api.updateAvatar(token, v.takeIf { it.isNotBlank() })
                                if (r.isSuccess) {
                                    Prefs.saveAvatar(v.takeIf { it.isNotBlank() })
                                    note.value = "Сохранено"
                                }
                                r.exceptionOrNull()?.let { note.value = it.message ?: "Не удалось сохранить" }
                            }
                        }
}
