package ru.aldebex.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Category label; drawn in the accent colour while it is the selected topic. */
class CategoryChipText(
    private val name: String,
    private val topic: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading topic.value during composition subscribes this label, so every chip recomposes
        // when the selection changes; names match by exact string equality.
        Text(name, color = if (topic.value == name) accent else TextMain, fontSize = 13.sp)
        }
}
