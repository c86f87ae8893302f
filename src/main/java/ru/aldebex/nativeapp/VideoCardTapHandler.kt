package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Named lambda used by the video card's `detectTapGestures(onTap = ...)` to open
 * a video. Releases the pressed state then opens.
 */
class VideoCardTapHandler(
    private val onOpen: () -> Unit,
    private val pressed: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(point: Offset) {
        // Cleared before onOpen, so the pressed state is reset even if onOpen throws.
        pressed.value = false
        onOpen()
    }
}
