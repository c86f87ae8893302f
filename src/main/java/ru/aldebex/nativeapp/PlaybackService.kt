package ru.aldebex.nativeapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerNotificationManager
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

// Фоновое воспроизведение:
//  - MediaSessionService (media3): медиа-сессия для системного управления;
//  - PlayerNotificationManager показывает медиа-уведомление с обложкой;
//  - старт через startForegroundService — работает и со свёрнутого приложения.
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var notifications: PlayerNotificationManager? = null
    private lateinit var openApp: PendingIntent
    // Filled from the download threads and read on the main thread.
    private val artworkCache = ConcurrentHashMap<String, Bitmap>()
    private val loading: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun onCreate() {
        super.onCreate()
        val player = Playback.obtain(applicationContext)

        openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .build()

        // обложка берётся из mediaMetadata.artworkUri;
        // грузим по URI асинхронно и показываем, когда bitmap готов
        val adapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: Player): CharSequence =
                player.currentMediaItem?.mediaMetadata?.title ?: "AldeBex"

            override fun createCurrentContentIntent(player: Player): PendingIntent? = openApp

            override fun getCurrentContentText(player: Player): CharSequence =
                (player.currentMediaItem?.mediaMetadata?.artist ?: "без рекламы").toString()

            override fun getCurrentLargeIcon(
                player: Player,
                callback: PlayerNotificationManager.BitmapCallback
            ): Bitmap? {
                val uri = player.currentMediaItem?.mediaMetadata?.artworkUri ?: return null
                val key = uri.toString()
                artworkCache[key]?.let { return it }
                // add() returns false while a download for this key is already running, so each
                // URI is fetched at most once at a time.
                if (loading.add(key)) {
                    // Network I/O must stay off the main thread; the notification is shown without
                    // art, and callback.onBitmap fills it in later.
                    Thread {
                        // Any failure (bad URL, timeout, undecodable data) yields null, so no
                        // bitmap is cached and a later call can retry.
                        runCatching {
                            val conn = URL(key).openConnection().apply {
                                connectTimeout = 8000
                                readTimeout = 8000
                            }
                            conn.getInputStream().use { BitmapFactory.decodeStream(it) }
                        }.getOrNull()?.let {
                            artworkCache[key] = it
                            callback.onBitmap(it)
                        }
                        // Runs on success and on failure, so the key never stays stuck in loading.
                        loading.remove(key)
                    }.start()
                }
                // Null means no artwork for now; the bitmap arrives through the callback.
                return null
            }
        }

        notifications = PlayerNotificationManager
            .Builder(this, NOTIFICATION_ID, CHANNEL, adapter)
            .setSmallIconResourceId(android.R.drawable.ic_media_play)
            .setChannelNameResourceId(R.string.playback_channel)
            .setChannelDescriptionResourceId(R.string.playback_channel_desc)
            .build().apply {
                // The session already exists here because it is built just above in onCreate, so
                // the non-null assertion holds.
                setMediaSessionToken(session!!.platformToken)
                setPlayer(player)
            }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, so the temporary notification is posted before the player's
        // own notification takes over under the same NOTIFICATION_ID.
        ensureForeground()
        // The temporary notification replaced the player's; have the player's posted again.
        notifications?.invalidate()
        return super.onStartCommand(intent, flags, startId)
    }

    // Уведомление PlayerNotificationManager появляется асинхронно.
    // startForegroundService обязывает позвать startForeground в течение ~5 секунд —
    // поэтому держим временное, которое заменит настоящее уведомление плеера.

    private fun ensureForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NotificationManager::class.java)!!
            // Created here too, because this can run before PlayerNotificationManager registers
            // the channel; from API 26 onward a notification needs an existing channel.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, getString(R.string.playback_channel),
                        NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
        val n = (if (Build.VERSION.SDK_INT >= 26)
            Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setContentTitle("AldeBex")
            .setContentText(getString(R.string.playback_channel))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, n)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // Закрываем задачу во время паузы/остановки — можно глушить. При активном
    // воспроизведении сервис живёт.

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stops only when paused or stopped; during playback the service stays alive after the
        // task is swiped away.
        // media3's own onTaskRemoved would stop the service during playback too, so it is not called.
        Playback.player?.let { if (!it.playWhenReady) stopSelf() }
    }

    override fun onDestroy() {
        // Detach the notification manager before releasing, so it no longer reads from a released
        // player.
        notifications?.setPlayer(null)
        notifications = null
        // Releases the shared Playback player too and clears it, so the next screen gets a new one.
        session?.run { player.release(); release() }
        session = null
        Playback.player = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "playback"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            val i = Intent(context, PlaybackService::class.java)
            // From API 26 a background start must go through startForegroundService, which is
            // paired with startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i)
            else context.startService(i)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }
    }
}
