/*
 * Opens an item with no stream URL, so resetting the URL drops any link left from the previous
 * item.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class SelectItem(private val openedState: MutableState<Api.Item?>, private val openedDirectState: MutableState<String?>) : (Api.Item) -> Unit {
    override fun invoke(item: Api.Item) {
        openedState.value = item; openedDirectState.value = null
    }
}
