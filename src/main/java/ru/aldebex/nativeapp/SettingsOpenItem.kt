package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class SettingsOpenItem(
    private val openedState: MutableState<Api.Item?>,
    private val openedDirectState: MutableState<String?>,
) : (Api.Item) -> Unit {
    override fun invoke(it: Api.Item) {
        // Sets the chosen item and clears the direct value, so only the item remains set.
        openedState.value = it; openedDirectState.value = null
    }
}
