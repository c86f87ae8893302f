package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PlayItem(
    private val openedState: MutableState<Api.Item?>,
    private val openedDirectState: MutableState<String?>,
    private val tokenState: MutableState<String?>
) : (Api.Item) -> Unit {
    override fun invoke(item: Api.Item) {
        // music streams straight from the server; other providers resolve their stream URL first
        openedState.value = item; openedDirectState.value = null
        // The "music:" prefix is stripped from the id and the token is URL-encoded as UTF-8; the
        // token must be non-null. Other providers get null if resolution fails, and nothing if another
        // item was opened meanwhile.
        if (item.provider == "music") openedDirectState.value = "https://stream-host.example/api/music/" + item.id.removePrefix("music:") + "/stream?token=" + URLEncoder.encode(tokenState.value!!, "UTF-8")
        else MainScope().launch { Api.extStream(tokenState.value!!, item).getOrNull().let { if (openedState.value == item) openedDirectState.value = it } }
    }
}
