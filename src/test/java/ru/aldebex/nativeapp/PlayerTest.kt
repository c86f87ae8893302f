package ru.aldebex.nativeapp

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerTest : AppTest() {
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun playsInBackgroundAndSavesProgress() {
        val title = "Малыш (1921)"
        signIn()
        tap("Категории"); tap("фильмы"); waitFor(title); tap(title)
        waitFor("Пауза")
        assertEquals(2, count(title))
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Robolectric.buildService(PlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        tap("Пауза"); waitFor("Играть")
        rule.waitUntil(10_000) { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title } }
        tap("Закрыть")
        rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { Api.continueWatching(Prefs.token()!!) }.getOrNull().orEmpty().any { it.title == title } }
        tap("Поиск"); waitFor("Найти"); tap("Лента")
        waitFor("Продолжить просмотр")
        rule.waitUntil(10_000) { count(title) == 2 }
        UiState.category = "Все"
    }

    @Test
    fun choosesSource() = runBlocking {
        val token = Api.login("demo", "demo123").getOrThrow().access
        suspend fun of(id: String, provider: String, direct: String? = null) = sourceOf(token, Api.Item(id, id, provider, null), direct)
        val files = "https://app-server.example/files"
        assertEquals(Source.Play("$files/x.wav"), of("m1", "rutube", "$files/x.wav"))
        assertEquals(Source.Play("$files/archive-the_kid_1921.wav"), of("ext:archive:the_kid_1921", "archive"))
        assertEquals(Source.Play("$files/youtube-okeanTainy1.wav", "$files/youtube-okeanTainy1-audio.wav"), of("m2", "youtube"))
        assertEquals(Source.Embed("https://www.youtube.com/embed/nosuchvideo?enablejsapi=1&playsinline=1&rel=0"), of("ext:youtube:nosuchvideo", "youtube"))
        assertEquals(Source.Embed("https://rutube.ru/play/embed/4f1e6b9d2c4a4e8f9b3d5a1c2e4f6a8b"), of("m1", "rutube"))
        assertEquals(Source.None, of("m99", "rutube"))
    }
}
