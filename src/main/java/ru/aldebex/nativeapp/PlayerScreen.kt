package ru.aldebex.nativeapp

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

sealed interface Source {
    data class Play(val video: String, val audio: String? = null) : Source
    data class Embed(val url: String) : Source
    data object None : Source
}

/**
 * The sources are tried in this order: a direct URL; an external stream for archive and peertube;
 * a YouTube stream, falling back to its embed page; and None when the embed URL is blank.
 */
suspend fun sourceOf(token: String, item: Api.Item, direct: String?): Source {
    if (!direct.isNullOrBlank()) return Source.Play(direct)
    if (item.provider == "archive" || item.provider == "peertube")
        return Api.extStream(token, item).getOrNull()?.takeIf { it.isNotBlank() }?.let { Source.Play(it) } ?: Source.None
    val media = Api.streamOf(token, item.id).getOrNull() ?: return Source.None
    // A YouTube stream comes as video plus an optional separate audio URL.
    if (media.provider == "youtube") Api.youtubeStream(media.embedUrl).getOrNull()?.let { return Source.Play(it.first, it.second) }
    return if (media.embedUrl.isNotBlank()) Source.Embed(media.embedUrl) else Source.None
}

// Progressive only: the HLS module of media3 is not available to this build, so an HLS stream ends in a player error.
private fun play(player: ExoPlayer, context: Context, item: Api.Item, source: Source.Play) {
    val meta = MediaMetadata.Builder().setTitle(item.title).setArtworkUri(item.thumb?.let(Uri::parse)).build()
    val factory = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context))
    val video = factory.createMediaSource(MediaItem.Builder().setUri(source.video).setMediaMetadata(meta).build())
    // Separate audio is merged with the video so both play as one source.
    player.setMediaSource(source.audio?.let { MergingMediaSource(video, factory.createMediaSource(MediaItem.fromUri(it))) } ?: video)
    player.prepare(); player.play()
}

private fun saveProgress(token: String, item: Api.Item, player: Player) {
    // Milliseconds to seconds. A duration that is not positive, as when it is still unknown, is
    // sent as null.
    val position = player.currentPosition / 1000.0
    val duration = player.duration.takeIf { it > 0 }?.div(1000.0)
    // MainScope is not tied to this composition, so a save started on close still runs after the
    // screen goes away.
    MainScope().launch { Api.saveProgress(token, item.id, position, duration) }
}

/**
 * Negative times show as "0:00". For example, 125000 ms gives "2:05". Minutes are not wrapped into
 * hours, so 75 minutes shows as "75:00".
 */
fun mss(ms: Long) = (ms.coerceAtLeast(0) / 1000).let { "%d:%02d".format(it / 60, it % 60) }

@Composable
fun PlayerScreen(token: String, item: Api.Item, direct: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Source?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf(true) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Keyed on item. Opening another item cancels the poll loop and resolves a new source.
    LaunchedEffect(item) {
        // ExoPlayer wants the main thread, also where the effect resumes elsewhere (as under ui-test).
        withContext(Dispatchers.Main) {
            val s = sourceOf(token, item, direct)
            source = s
            if (s !is Source.Play) return@withContext
            val player = Playback.obtain(context)
            play(player, context, item, s)
            PlaybackService.start(context)
            val listener = object : Player.Listener {
                override fun onPlayerError(e: PlaybackException) { error = e.message ?: e.errorCodeName }
            }
            player.addListener(listener)
            try {
                var tick = 0
                while (true) {
                    position = player.currentPosition; duration = player.duration; playing = player.playWhenReady
                    // 20 ticks of 500 ms each means progress is saved about every 10 s, and only
                    // while playing.
                    if (++tick % 20 == 0 && player.isPlaying) saveProgress(token, item, player)
                    delay(500)
                }
            } finally {
                player.removeListener(listener)
            }
        }
    }
    // The last position is saved before the player is stopped, while it can still be read.
    val close = {
        if (source is Source.Play) Playback.player?.let { saveProgress(token, item, it) }
        Playback.stop(); PlaybackService.stop(context); onClose()
    }
    BackHandler(onBack = close)
    Column(
        Modifier.fillMaxSize().background(Background).pointerInput(Unit) {}.padding(16.dp),
        Arrangement.spacedBy(12.dp),
    ) {
        Text(item.title, style = MaterialTheme.typography.titleLarge, color = TextMain)
        val modifier = Modifier.fillMaxWidth().weight(1f)
        when (val s = source) {
            null -> Text("Загрузка…", modifier, color = TextMain)
            Source.None -> Text("Нет источника для воспроизведения", modifier, color = TextMain)
            is Source.Embed -> AndroidView({ WebView(it).apply { settings.javaScriptEnabled = true; loadUrl(s.url) } }, modifier)
            is Source.Play -> {
                // The player belongs to Playback, so on release the view only lets go of it.
                AndroidView({ PlayerView(it).apply { player = Playback.obtain(it) } }, modifier, onRelease = { it.player = null })
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The label flips at once instead of waiting for the next poll to read
                    // playWhenReady.
                    Button({ Playback.player?.playWhenReady = !playing; playing = !playing }) { Text(if (playing) "Пауза" else "Играть") }
                    Text("${mss(position)} / ${mss(duration)}", color = TextMain)
                }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedButton(close) { Text("Закрыть") }
    }
}
