package ru.aldebex.nativeapp

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /** Settings with the profile and both lists loaded: the lists arriving later would push the lower buttons away. */
    private fun open() { signIn(); tap("Настройки"); until { UiState.profile != null }; waitFor("Последний рубеж") }

    private fun scrollTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun nickColourSavedAndKeptAfterRestart() {
        open(); assertTrue(shows("demo"))
        tap("#40C4FF"); waitFor("Сохранено")
        UiState.profile = null
        rule.activityRule.scenario.recreate()
        until { UiState.profile != null }
        assertEquals("#40C4FF", UiState.profile!!.nickColor)
    }

    @Test
    fun avatarUrlSavedAndBlankClears() {
        open()
        type("Ссылка на аватар", "https://app-server.example/a.png"); tap("Сохранить"); waitFor("Сохранено")
        assertEquals("https://app-server.example/a.png", Prefs.avatar())
        type("Ссылка на аватар", ""); tap("Сохранить"); waitFor("Сохранено")
        assertNull(Prefs.avatar())
    }

    @Test
    fun smallPhotoBecomesAvatar() {
        open(); scrollTap("Выбрать фото"); pick(ByteArray(1000))
        waitFor("Аватарка обновлена")
        assertTrue(Prefs.avatar()!!.startsWith("https://app-server.example/"))
    }

    @Test
    fun photoOver2MbRefused() {
        open(); scrollTap("Выбрать фото"); pick(ByteArray(2 * 1024 * 1024 + 1))
        waitFor("Файл больше 2 МБ или не читается")
    }

    @Test
    fun newerVersionDownloadedAndInstallerStarted() {
        open(); scrollTap("Проверить обновления")
        var started: Intent? = null
        until { started = shadowOf(rule.activity.application).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("content", started!!.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", started!!.type)
    }
}

class IsNewerTest {
    @Test
    fun comparesDottedNumbersPartByPart() {
        assertTrue(isNewer("1.10.0", "1.9.9"))
        assertTrue(isNewer("1.0.1", "1.0"))
        assertFalse(isNewer("1.0", "1.0.0"))
        assertFalse(isNewer("1.0.0", "1.1.0"))
        assertFalse(isNewer("1.x", "1.0"))
    }
}
