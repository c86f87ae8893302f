package ru.aldebex.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Answers the file picker the screen just opened with a temp file holding [bytes]. */
fun AppTest.pick(bytes: ByteArray) {
    val file = File.createTempFile("pick", ".bin").apply { writeBytes(bytes); deleteOnExit() }
    val request = shadowOf(rule.activity).nextStartedActivityForResult
    shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

class MusicTest : AppTest() {
    @Test
    fun tracksListedAndTapOpensPlayer() {
        signIn(); tap("Музыка")
        waitFor("Ночной город")
        assertTrue(shows("Синтетика · 0:03"))
        tap("Ночной город")
        waitFor("Закрыть")
        assertEquals(2, rule.onAllNodesWithText("Ночной город").fetchSemanticsNodes().size) // the list entry and the player's title
    }

    @Test
    fun pickedFileUploadsUnderTypedTitle() {
        signIn(); tap("Музыка"); waitFor("Ночной город")
        type("Название", "Мой трек"); tap("Загрузить трек")
        pick(ByteArray(64))
        // the new entry ends the list, below the fold
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Мой трек")) }.isSuccess }
    }
}
