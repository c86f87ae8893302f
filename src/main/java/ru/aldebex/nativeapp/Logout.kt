/*
 * Signs out by clearing stored preferences, then setting the in-memory token state to null.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class Logout(private val tokenState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        Prefs.clear(); tokenState.value = null
    }
}
