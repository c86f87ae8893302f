package ru.aldebex.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimeScreen(token: String, onOpen: (Api.Item, String) -> Unit) {
    var q by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    var pages by remember { mutableIntStateOf(1) }
    var releases by remember { mutableStateOf(emptyList<Api.AnimeRelease>()) }
    var release by remember { mutableStateOf<Api.AnimeRelease?>(null) }
    var episodes by remember { mutableStateOf(emptyList<Api.AnimeEpisode>()) }
    var error by remember { mutableStateOf<String?>(null) }
    val d = Prefs.density().dp
    // Keyed on page and q. Each keystroke also sets page to 1 and restarts the effect, which
    // cancels the load still running.
    LaunchedEffect(page, q) {
        // The error is cleared only when the catalog loads, not when episodes do.
        Api.animeCatalog(page, q).onSuccess { releases = it.first; pages = it.second; error = null }.onFailure { error = it.message }
    }
    LaunchedEffect(release) {
        // Cleared first so the last release's episodes never show under a new one. Closing the
        // release clears them too.
        episodes = emptyList()
        release?.let { r -> Api.animeEpisodes(r.id).onSuccess { episodes = it }.onFailure { error = it.message } }
    }
    Column(Modifier.fillMaxSize().padding(d), Arrangement.spacedBy(d)) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val r = release
        if (r == null) {
            // A new query always starts again from page 1.
            OutlinedTextField(q, { q = it; page = 1 }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The enabled flags keep page within 1..pages.
                TextButton({ page-- }, enabled = page > 1) { Text("Назад") }
                Text("$page / $pages", color = TextMain)
                TextButton({ page++ }, enabled = page < pages) { Text("Дальше") }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(d)) {
                items(releases) {
                    Column(Modifier.fillMaxWidth().clickable { release = it }) {
                        Text(it.title, color = TextMain)
                        // Only the parts that are present are joined, e.g. "2020 · 12 эп. ·
                        // онгоинг". With none, the line is empty.
                        Text(listOfNotNull(it.year?.toString(), it.episodes?.let { n -> "$n эп." }, if (it.ongoing) "онгоинг" else null).joinToString(" · "),
                            color = TextMain.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                }
            }
        } else {
            TextButton({ release = null }) { Text("К каталогу") }
            Text(r.title, color = TextMain, style = MaterialTheme.typography.titleMedium)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(d)) {
                items(episodes) { e ->
                    val hls = e.hls
                    val name = "${e.ordinal}. ${e.name}"
                    // Episodes without a stream are dimmed and not clickable. Playable ones open
                    // under the id "anime:<release>:<ordinal>" with their HLS URL.
                    if (hls == null) Text("$name — недоступно", color = TextMain.copy(alpha = 0.4f))
                    else Text(name, Modifier.fillMaxWidth().clickable { onOpen(Api.Item("anime:${r.id}:${e.ordinal}", "${r.title} — ${e.name}", "anime", r.cover), hls) }, color = TextMain)
                }
            }
        }
    }
}
