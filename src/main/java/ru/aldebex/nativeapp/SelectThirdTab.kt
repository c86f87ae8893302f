/*
 * Sets the tab state to the fixed index 3 on each call.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class SelectThirdTab(private val tabState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tabState.value = 3
    }
}
