package ru.aldebex.nativeapp

import androidx.compose.foundation.lazy.LazyListState

class LastVisibleIndex(
    private val listState: LazyListState,
) : () -> Int {
    /**
     * Gives the last visible item's index, or 0 when no items are laid out.
     */
    override fun invoke() = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
}
