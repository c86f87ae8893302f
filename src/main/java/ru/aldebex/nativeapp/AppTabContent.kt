/*
 * Chooses which screen to show for a tab index and wires each screen to shared state holders for
 * the token, the opened item, the direct-open value and the selected tab. Each screen gets the
 * current token and callback objects that write back into those same holders. The token is read
 * with `!!`, so it must be non-null whenever a tab renders. Callbacks go through `remember`, so
 * one call site keeps the same instance across recompositions.
 */
package ru.aldebex.nativeapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AppTabContent(
    private val tokenState: MutableState<String?>,
    private val openedState: MutableState<Api.Item?>,
    private val openedDirectState: MutableState<String?>,
    private val tabState: MutableState<Int>,
) : @Composable (AnimatedContentScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        tab: Int,
    ) {
        // Indices 0 to 3 pick specific screens; any other value, such as 4 or -1, falls through to
        // Settings.
        when (tab) {
            0 -> {
                FeedScreen(
                    token = tokenState.value!!,
                    onOpen = remember { ItemOpener(openedState, openedDirectState, tokenState) },
                    onMusic = remember { SelectThirdTab(tabState) },
                    onLogout = remember { Logout(tokenState) },
                )
            }

            1 -> {
                SearchScreen(
                    token = tokenState.value!!,
                    onOpen = remember { SelectItem(openedState, openedDirectState) },
                )
            }

            2 -> {
                AnimeScreen(
                    token = tokenState.value!!,
                    onOpen = remember { SelectItemWithUrl(openedState, openedDirectState) },
                )
            }

            3 -> {
                MusicScreen(
                    token = tokenState.value!!,
                    onOpen = remember { PlayItem(openedState, openedDirectState, tokenState) },
                )
            }

            else -> {
                SettingsScreen(
                    token = tokenState.value!!,
                    onOpenItem = remember { SettingsOpenItem(openedState, openedDirectState) },
                    onLogout = remember { SettingsLogout(tokenState) },
                )
            }
        }
    }
}
