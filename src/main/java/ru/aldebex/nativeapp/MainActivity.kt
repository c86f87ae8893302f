package ru.aldebex.nativeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val tabs = listOf("Лента" to Icons.Default.Home, "Поиск" to Icons.Default.Search, "Аниме" to Icons.Default.Star,
    "Музыка" to Icons.Default.PlayArrow, "Настройки" to Icons.Default.Settings)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any Prefs read, including the accent below and the token in App.
        Prefs.init(this)
        // Read before setContent, so the first frame already uses the saved accent.
        accentIndex = Prefs.accent()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = accent, background = Background, surface = Background)) {
                Surface(Modifier.fillMaxSize()) { App() }
            }
        }
    }
}

@Composable
private fun App() {
    val token = remember { mutableStateOf(Prefs.token()) }
    // Only the tab survives activity recreation. The token is read again from Prefs, and the
    // opened item resets to none.
    val tab = rememberSaveable { mutableStateOf(0) }
    val opened = remember { mutableStateOf<Api.Item?>(null) }
    val openedDirect = remember { mutableStateOf<String?>(null) }
    // Until a token exists, only the sign-in form is composed. The state above is created first
    // either way.
    if (token.value == null) return SignIn(remember { TokensSaved(token) })
    val select = remember { TabSelect(tab) }
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEachIndexed { i, (name, icon) ->
                NavigationBarItem(tab.value == i, { select(i) }, { Icon(icon, null) }, label = { Text(name) })
            }
        }
    }) { pad ->
        // Called through the class's own invoke: the Compose compiler gives a class no bridge for
        // the composable function type that it implements.
        val content = remember { AppTabContent(token, opened, openedDirect, tab) }
        AnimatedContent(
            tab.value, Modifier.padding(pad),
            transitionSpec = if (UiState.powerSave) NoTransition else TabTransition,
            label = "tabs",
        ) { content(this, it) }
    }
    // Composed after the Scaffold inside the Surface, so the player draws over the tabs.
    if (opened.value != null) remember { PlayerContent(token, opened, openedDirect) }()
}

/**
 * Enter and exit transitions are both None, so the tab changes at once.
 */
private val NoTransition: AnimatedContentTransitionScope<Int>.() -> ContentTransform = { EnterTransition.None togetherWith ExitTransition.None }

@Composable
private fun SignIn(onTokens: (String, String) -> Unit) {
    var nick by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("AldeBex", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(nick, { nick = it }, label = { Text("Никнейм") }, singleLine = true)
        OutlinedTextField(pass, { pass = it }, label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button({
            scope.launch {
                // The nickname is trimmed and the password is sent exactly as typed. The trimmed
                // nickname is saved only after a successful login.
                Api.login(nick.trim(), pass)
                    .onSuccess { Prefs.saveNickname(nick.trim()); onTokens(it.access, it.refresh) }
                    .onFailure { error = it.message ?: "Не удалось войти" }
            }
        }) { Text("Войти") }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}
