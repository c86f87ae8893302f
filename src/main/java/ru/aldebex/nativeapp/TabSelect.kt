package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class TabSelect(
    private val tabState: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(tab: Int) {
        // Stores the index unchecked; unknown values render Settings.
        tabState.value = tab
    }
}
