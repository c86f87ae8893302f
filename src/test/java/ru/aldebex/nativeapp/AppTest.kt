package ru.aldebex.nativeapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import ru.aldebex.nativeapp.stubs.StubServer

/** MainActivity with the stand-in server running and no stored session (Prefs outlives a test). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() { StubServer.start(); Prefs.clear(); UiState.profile = null; UiState.category = "Все"; base.evaluate() }
        }
    }).around(rule)

    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    fun tap(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shows(text, substring) }

    fun signIn() {
        type("Никнейм", "demo"); type("Пароль", "demo123"); tap("Войти")
        waitFor("Настройки")
    }
}
