package ru.aldebex.nativeapp

import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen, so that every result is laid out. */
@Config(qualifiers = "h900dp")
class SearchAnimeTest : AppTest() {
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun searchMergesSourcesAndOpens() {
        signIn()
        tap("Поиск"); type("Запрос", "Космос"); tap("Найти")
        waitFor("Космос рядом")
        assertTrue(shows("Космос своими руками"))
        assertFalse(shows("Космос за 10 минут") || shows("Космос в прямом эфире"))
        assertEquals(1, count("Космос: путь к звёздам"))
        tap("Космос рядом"); waitFor("Закрыть")
        tap("Закрыть")
        type("Запрос", "нетакого"); tap("Найти")
        waitFor("Ничего не найдено")
    }

    @Test
    fun oneFailingSourceStillGivesTheOther() {
        val token = runBlocking { Api.login("demo", "demo123") }.getOrThrow().access
        val found = firstRequestTimesOut { Api.search(token, "Космос") }.getOrThrow()
        assertEquals(listOf("Космос: путь к звёздам", "Космос своими руками"), found.map { it.title })
        assertTrue(found.all { it.id.startsWith("ext:") })
    }

    @Test
    fun animeCataloguePagesEpisodesAndPlays() {
        signIn()
        tap("Аниме"); waitFor("1 / 2")
        tap("Дальше"); waitFor("Механическое сердце")
        assertTrue(shows("2 / 2"))
        tap("Механическое сердце"); waitFor("1. Серия 1")
        tap("1. Серия 1")
        waitFor("Механическое сердце — Серия 1")
        rule.waitUntil(10_000) { Playback.player?.currentMediaItem?.localConfiguration?.uri.toString() == "https://app-server.example/files/anime-6-1.m3u8" }
        tap("Закрыть"); tap("К каталогу")
        type("Название", "Лисий"); waitFor("Лисий дух")
        tap("Лисий дух"); waitFor("2. Серия 2 — недоступно")
        tap("2. Серия 2 — недоступно")
        rule.waitForIdle()
        assertFalse(shows("Закрыть"))
    }
}
