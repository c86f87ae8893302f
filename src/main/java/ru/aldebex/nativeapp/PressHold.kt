package ru.aldebex.nativeapp

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * Flips [pressed] true while this PressGestureScope's finger is held down, then
 * back to false.
 */
suspend fun PressGestureScope.holdPressed(pressed: MutableState<Boolean>) {
    // Reached after both release and gesture cancel, so pressed never stays true once the gesture
    // ends.
    pressed.value = true
    tryAwaitRelease()          // resolves on release OR cancel
    pressed.value = false
}
