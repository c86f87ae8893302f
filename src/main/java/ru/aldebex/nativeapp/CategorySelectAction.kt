/*
 * Action that sets the selected topic and UiState.category to this name, then closes the menu.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

class CategorySelectAction(
    private val name: String,
    private val topic: MutableState<String>,
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        topic.value = name
        UiState.category = name
        menuOpen.value = false
        }
}
