/*
 * Sends the chosen nick colour to the server, then on success updates the cached profile and sets
 * a status note.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class SettingsColorSave(private val token: String, private val hex: String, private val profile: MutableState<Api.Profile?>, private val colorNote: MutableState<String>) : () -> Unit {
override fun invoke() {
                        MainScope().launch {
                            val r = Api.setNickColor(token, hex)
                            if (r.isSuccess) {
                                // copy keeps the other profile fields, and a null profile stays
                                // null.
                                profile.value = profile.value?.copy(nickColor = hex)
                                colorNote.value = "Сохранено"
                            }
                            // On failure the note shows the exception message, or a fixed fallback
                            // when there is none.
                            r.exceptionOrNull()?.let { colorNote.value = it.message ?: "Ошибка" }
                        }
                    }
}
