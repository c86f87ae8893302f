package ru.aldebex.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Темы для категорий и для добора ленты, когда фид не дал нового.
val FeedTopics = listOf("фильмы", "сериалы", "аниме", "мультфильмы", "документальное", "музыка", "спорт", "наука", "история", "стендап")

@Composable
fun VideoCard(item: Api.Item, onOpen: (Api.Item) -> Unit) {
    val pressed = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Prefs.radius().dp))
            .background(if (pressed.value) accent.copy(alpha = 0.35f) else Color(0xFF1E1E1E))
            .pointerInput(item, onOpen) {
                // pointerInput is keyed on item and onOpen, so a reused card rebuilds its tap
                // handler and does not open the old item.
                detectTapGestures(onPress = { holdPressed(pressed) }, onTap = VideoCardTapHandler(ItemOpenAction(onOpen, item), pressed))
            }
            .padding(Prefs.density().dp),
    ) {
        Text(item.title, color = TextMain)
        Text(item.provider, color = TextMain.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedScreen(token: String, onOpen: (Api.Item) -> Unit, onMusic: () -> Unit, onLogout: () -> Unit) {
    val items = remember { mutableStateOf(emptyList<Api.Item>()) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val topic = remember { mutableStateOf(UiState.category) }
    val menuOpen = remember { mutableStateOf(false) }
    var cont by remember { mutableStateOf(emptyList<Api.Item>()) }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val d = Prefs.density().dp
    // Loaded once while the screen is shown. A failure leaves the row hidden and reports nothing.
    LaunchedEffect(Unit) { Api.continueWatching(token).onSuccess { cont = it } }
    // Each topic change reloads. "Все" uses the personal feed, and any other topic is passed to
    // discover by name.
    LaunchedEffect(topic.value) {
        loading.value = true; error = null
        (if (topic.value == "Все") Api.feed(token) else Api.discover(token, topic.value))
            .onSuccess { items.value = it.distinctBy { i -> i.id }.sortedWith(YoutubeFirstComparator()) }
            .onFailure { error = it.message ?: "Не удалось загрузить ленту" }
        // Reached on success and on failure alike, so the loading flag never sticks.
        loading.value = false
    }
    LaunchedEffect(topic.value) {
        // Loading on scroll happens only for "Все". A topic change restarts this effect and
        // cancels the collector.
        if (topic.value == "Все") snapshotFlow(LastVisibleIndex(listState)).collect(FeedLoadMoreCollector(token, loadingMore, loading, items))
    }
    Column(Modifier.fillMaxSize().padding(d), Arrangement.spacedBy(d)) {
        Row {
            TextButton({ menuOpen.value = !menuOpen.value }) { Text("Категории") }
            Spacer(Modifier.weight(1f))
            TextButton(onMusic) { Text("Музыка") }
            TextButton(onLogout) { Text("Выйти") }
        }
        // "Все" is always the first chip, ahead of FeedTopics.
        if (menuOpen.value) FlowRow(horizontalArrangement = Arrangement.spacedBy(d / 2)) {
            (listOf("Все") + FeedTopics).forEach { name ->
                FilterChip(topic.value == name, CategorySelectAction(name, topic, menuOpen), { CategoryChipText(name, topic)() })
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (cont.isNotEmpty()) {
            Text("Продолжить просмотр", color = TextMain)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(d)) {
                items(cont) { c ->
                    Column(Modifier.width(180.dp)) {
                        VideoCard(c, onOpen)
                        // A null progress shows an empty bar.
                        LinearProgressIndicator({ c.progress ?: 0f }, Modifier.fillMaxWidth().padding(top = 4.dp))
                    }
                }
            }
        }
        val list = items.value
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(d)) {
            items(list.size, key = ItemKeyAt({ (it as Api.Item).id }, list), contentType = ItemContentTypeAt(NullItemKey, list)) {
                VideoCard(list[it], onOpen)
            }
        }
    }
}
