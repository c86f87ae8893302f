/*
 * Saves the new access token and publishes it to the token state; a blank refresh token is not
 * saved.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class TokensSaved(private val tokenState: MutableState<String?>) : (String, String) -> Unit {
    override fun invoke(access: String, refresh: String) {
        Prefs.save(access); if (refresh.isNotBlank()) Prefs.saveRefresh(refresh); tokenState.value = access
    }
}
