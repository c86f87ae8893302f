/*
 * Turns each reported last-visible index into a possible feed page load, appending to an item list
 * shared with the screen. The loading flags gate the requests.
 */
package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState
import kotlin.random.Random
import kotlinx.coroutines.flow.FlowCollector

class FeedLoadMoreCollector(
    private val token: String,
    private val loadingMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<Api.Item>>,
) : FlowCollector<Int> {
    // Подгружаем, когда видимым стал один из двух последних элементов.
    override suspend fun emit(value: Int) {
        // Fires near the end of a non-empty list when nothing is loading. With 10 items, indices 8
        // and 9 trigger a load and 7 does not.
        if (!loadingMoreState.value && !loadingState.value &&
            itemsState.value.isNotEmpty() && value >= itemsState.value.size - 2) {
            loadingMoreState.value = true
            // Дописываем ещё страницу фида; повторы отсеиваем.
            val seen = itemsState.value.map { it.id }.toSet()
            var added = 0
            Api.feed(token).onSuccess {
                val fresh = it.filter { item -> item.id !in seen }
                added = fresh.size
                itemsState.value = itemsState.value + fresh
            }
            // `added` also stays 0 when the feed call fails, so a failure falls back to a random
            // topic too.
            if (added == 0) {
                // Фид ничего нового не дал: добираем случайной темой.
                val q = FeedTopics.random(Random.Default)
                Api.discover(token, q).onSuccess {
                    // The seen set is built again because the feed step may already have appended
                    // items.
                    val seen2 = itemsState.value.map { item -> item.id }.toSet()
                    itemsState.value = itemsState.value + it.filter { item -> item.id !in seen2 }
                }
            }
            // Cleared even when neither source added anything, so the next index can retry.
            loadingMoreState.value = false
        }
    }
}
