/*
 * Opens an item and sets its known stream URL in one call, unlike SelectItem, which resets the URL
 * to null.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class SelectItemWithUrl(private val openedState: MutableState<Api.Item?>, private val openedDirectState: MutableState<String?>) : (Api.Item, String) -> Unit {
    override fun invoke(item: Api.Item, url: String) {
        openedState.value = item; openedDirectState.value = url
    }
}
