package ru.aldebex.nativeapp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MusicScreen(token: String, onOpen: (Api.Item) -> Unit) {
    val context = LocalContext.current
    var tracks by remember { mutableStateOf(emptyList<Api.Track>()) }
    var title by remember { mutableStateOf("") }
    var artist by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var loads by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val d = Prefs.density().dp
    // Incrementing loads reloads the list, as a successful upload does.
    LaunchedEffect(loads) {
        Api.musicList(token).onSuccess { tracks = it }.onFailure { note = it.message ?: "Не удалось загрузить" }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            note = "Загружаю…"
            // Title falls back to the file's last path segment, then "Трек". A blank artist is
            // sent as null.
            runCatching {
                withContext(Dispatchers.IO) {
                    // Reads the whole file into memory on IO. A null stream throws and ends as a
                    // failed upload. An unknown type is sent as audio/mpeg.
                    context.contentResolver.run { openInputStream(uri)!!.use { it.readBytes() } to (getType(uri) ?: "audio/mpeg") }
                }
            }.mapCatching { (bytes, mime) ->
                Api.musicUpload(token, bytes, mime, title.trim().ifBlank { uri.lastPathSegment ?: "Трек" }, artist.trim().ifBlank { null }).getOrThrow()
            }.onSuccess { note = ""; title = ""; artist = ""; loads++ }.onFailure { note = it.message ?: "Не удалось загрузить" }
        }
    }
    Column(Modifier.fillMaxSize().padding(d), Arrangement.spacedBy(d)) {
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
        OutlinedTextField(artist, { artist = it }, Modifier.fillMaxWidth(), label = { Text("Исполнитель") }, singleLine = true)
        Button({ picker.launch("audio/*") }) { Text("Загрузить трек") }
        if (note.isNotEmpty()) Text(note, color = TextMain)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(d)) {
            // Tapping a track opens it as item "music:<id>" with provider "music" and no
            // thumbnail.
            items(tracks) { t ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(Prefs.radius().dp)).background(Color(0xFF1E1E1E))
                        .clickable { onOpen(Api.Item("music:${t.id}", t.title, "music", null)) }.padding(d),
                ) {
                    Text(t.title, color = TextMain)
                    // The duration is in seconds and mss takes milliseconds, so 185 s shows as
                    // "3:05".
                    val info = listOfNotNull(t.artist, t.duration?.let { mss(it * 1000L) }).joinToString(" · ")
                    if (info.isNotEmpty()) Text(info, color = TextMain.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }
        }
    }
}
