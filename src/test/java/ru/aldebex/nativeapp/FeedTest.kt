package ru.aldebex.nativeapp

import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.aldebex.nativeapp.stubs.StubServer

val seedTitles: List<String> = JSONObject(File("stubs/seed.json").readText()).getJSONArray("catalog")
    .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }

/** Runs [call] while the stand-in server answers nothing for 12 s: its first request hits the 8 s call timeout, later ones go through. */
fun <T> firstRequestTimesOut(call: suspend () -> T): T {
    val result = synchronized(StubServer) { CoroutineScope(Dispatchers.IO).async { call() }.also { Thread.sleep(12_000) } }
    return runBlocking { result.await() }
}

class FeedTest : AppTest() {
    private val token by lazy { runBlocking { Api.login("demo", "demo123") }.getOrThrow().access }
    private val local = (1..10).map { Api.Item("m$it", "", "rutube", null) }

    private fun emit(items: MutableState<List<Api.Item>>, loading: Boolean = false, loadingMore: Boolean = false) =
        runBlocking { FeedLoadMoreCollector(token, mutableStateOf(loadingMore), mutableStateOf(loading), items).emit(items.value.size - 1) }

    /** Texts of the feed list (the vertical one), top to bottom. */
    private fun listed() = rule.onAllNodes(hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)))
        .fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    @Test
    fun feedTopicsAndAll() {
        signIn()
        rule.waitUntil(10_000) { listed().count { it in seedTitles } >= 3 }
        val providers = listed().filter { it in setOf("youtube", "rutube", "archive", "peertube") }
        assertEquals(providers.sortedBy { it == "youtube" }, providers)
        tap("Категории"); tap("стендап")
        rule.waitUntil(10_000) { listed().filter { it in seedTitles } == listOf("Открытый микрофон") }
        tap("Категории"); tap("Все")
        rule.waitUntil(10_000) { listed().count { it in seedTitles } >= 3 }
        tap("Выйти"); waitFor("Войти")
    }

    @Test
    fun loadMoreAppendsOnlyUnseenIds() {
        val items = mutableStateOf(local)
        emit(items)
        val ids = items.value.map { it.id }
        assertEquals(local, items.value.take(10))
        assertTrue(ids.size > 10)
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun topicFillsInWhenFeedBringsNothing() {
        val items = mutableStateOf(local)
        firstRequestTimesOut { emit(items) }
        val added = items.value.drop(10)
        assertTrue(added.isNotEmpty() && added.all { it.id.startsWith("ext:") })
    }

    @Test
    fun nothingRunsWhileLoading() {
        val items = mutableStateOf(local)
        emit(items, loading = true)
        emit(items, loadingMore = true)
        assertEquals(local, items.value)
    }

    @Test
    fun lateLookupKeepsTheLaterItemsUrl() {
        val (a, b) = listOf("kosmos_put_k_zvezdam_1961", "the_kid_1921").map { Api.Item("ext:archive:$it", it, "archive", null) }
        val opened = mutableStateOf<Api.Item?>(null)
        val direct = mutableStateOf<String?>(null)
        val main = shadowOf(Looper.getMainLooper())
        val tokenState = mutableStateOf<String?>(token)
        for (open in listOf(ItemOpener(opened, direct, tokenState), PlayItem(opened, direct, tokenState))) {
            open(a); main.idle()
            repeat(1000) { if (main.isIdle) Thread.sleep(10) } // a's URL comes back and waits for the main thread
            synchronized(StubServer) { open(b); main.idle() } // b's lookup is held at the server meanwhile
            assertNull(direct.value)
            repeat(1000) { if (direct.value == null) { Thread.sleep(10); main.idle() } }
            assertEquals(runBlocking { Api.extStream(token, b) }.getOrThrow(), direct.value)
        }
    }
}
