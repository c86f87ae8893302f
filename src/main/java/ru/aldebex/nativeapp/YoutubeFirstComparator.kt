package ru.aldebex.nativeapp

import kotlin.comparisons.compareValues

// Элементы YouTube уходят в конец списка, порядок остальных сохраняется.
class YoutubeFirstComparator : Comparator<Api.Item> {
    /**
     * Non-YouTube items compare as 0 and YouTube as 1, so a stable sort moves YouTube last.
     */
    override fun compare(
        o1: Api.Item,
        o2: Api.Item,
    ): Int = compareValues(if (o1.provider == "youtube") 1 else 0, if (o2.provider == "youtube") 1 else 0)
}
