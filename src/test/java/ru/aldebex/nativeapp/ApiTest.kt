package ru.aldebex.nativeapp

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.aldebex.nativeapp.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var tokens: Api.Tokens

    @Before
    fun signIn() = runBlocking {
        StubServer.start()
        Prefs.init(ApplicationProvider.getApplicationContext())
        tokens = Api.login("demo", "demo123").getOrThrow()
        TokensSaved(mutableStateOf(null))(tokens.access, tokens.refresh)
    }

    @Test
    fun authedRefreshesOnceAndRetries() = runBlocking {
        StubServer.expire(all = false)
        assertEquals("demo", Api.me(tokens.access).getOrThrow().nickname)
        assertNotEquals(tokens.access, Prefs.token())
        assertEquals("demo", Api.me(Prefs.token()!!).getOrThrow().nickname)
    }

    @Test
    fun failedRefreshEndsTheSession() = runBlocking {
        StubServer.expire(all = true)
        assertEquals("Сессия истекла — войдите заново", Api.feed(tokens.access).exceptionOrNull()?.message)
    }

    @Test
    fun blankRefreshTokenKeepsTheStoredOne() {
        TokensSaved(mutableStateOf(null))("new-access", "")
        assertEquals("new-access", Prefs.token())
        assertEquals(tokens.refresh, Prefs.refresh())
    }
}
