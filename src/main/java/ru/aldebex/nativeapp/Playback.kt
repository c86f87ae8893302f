package ru.aldebex.nativeapp

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

// Глобальный ExoPlayer, общий для экранов и PlaybackService;
// освобождается в PlaybackService.onDestroy.
object Playback {
    /**
     * Null until obtain() first runs, and again after PlaybackService.onDestroy releases the
     * player.
     */
    var player: ExoPlayer? = null

    /**
     * Uses the application context so the shared player never holds a screen's Activity.
     */
    fun obtain(context: Context): ExoPlayer {
        player?.let { return it }
        val p = ExoPlayer.Builder(context.applicationContext).build()
        p.playWhenReady = true
        player = p
        return p
    }

    fun stop() {
        player?.stop()
        player?.clearMediaItems()
    }
}
