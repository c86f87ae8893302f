package ru.aldebex.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ItemOpener(
    private val openedState: MutableState<Api.Item?>,
    private val openedDirectState: MutableState<String?>,
    private val tokenState: MutableState<String?>
) : (Api.Item) -> Unit {
    override fun invoke(item: Api.Item) {
        openedState.value = item; openedDirectState.value = null
        // Only archive and peertube resolve a URL asynchronously; a failed lookup leaves the URL
        // null, and a lookup that ends after another item was opened is dropped. The token must be
        // non-null here.
        if (item.provider == "archive" || item.provider == "peertube") MainScope().launch { Api.extStream(tokenState.value!!, item).getOrNull().let { if (openedState.value == item) openedDirectState.value = it } }
    }
}
