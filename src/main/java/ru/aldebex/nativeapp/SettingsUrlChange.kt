/*
 * Copies typed text into the URL field and clears the status note so an old result isn't left
 * showing.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

internal class SettingsUrlChange(private val url: MutableState<String>, private val note: MutableState<String>) : (String) -> Unit {
override fun invoke(it: String) {
                    url.value = it
                    note.value = ""
                }
}
