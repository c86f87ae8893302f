package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState

/**
 * Named lambda used by [checkForUpdate] to publish download progress
 * messages into the update note.
 */
internal class UpdateNoteCallback(private val updateNote: MutableState<String>) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Each message replaces the previous note rather than appending to it.
        updateNote.value = msg
    }
}
