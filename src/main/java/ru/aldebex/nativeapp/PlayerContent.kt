/*
 * Shows the player for the opened item, with a close callback that clears both selection states.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PlayerContent(
    private val tokenState: MutableState<String?>,
    private val openedState: MutableState<Api.Item?>,
    private val openedDirectState: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The token and opened item must be non-null here, and remember keeps one ClearSelection
        // across recompositions.
        PlayerScreen(tokenState.value!!, openedState.value!!, openedDirectState.value, remember { ClearSelection(openedState, openedDirectState) })
    }
}
