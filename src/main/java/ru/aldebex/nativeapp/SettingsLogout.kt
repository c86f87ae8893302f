package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class SettingsLogout(
    private val tokenState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clears Prefs, then nulls the shared token to log out.
        Prefs.clear(); tokenState.value = null
    }
}
