/*
 * Closes the open item by setting both the opened item and its stream URL to null.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class ClearSelection(private val openedState: MutableState<Api.Item?>, private val openedDirectState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        openedState.value = null; openedDirectState.value = null
    }
}
