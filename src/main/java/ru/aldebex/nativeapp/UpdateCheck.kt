package ru.aldebex.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Self-update pipeline. Asks [Api] for the advertised app version; if a
 * newer build is available, downloads it and hands it to the installer.
 *
 * `updateNote` / `updateBusy` are the caller's Compose state: the note shows
 * the status of the check, and `updateBusy` is cleared once the check is done.
 */
suspend fun checkForUpdate(
    context: Context,
    updateNote: MutableState<String>,
    updateBusy: MutableState<Boolean>,
) {
    // A failed version lookup only sets the note; no download is attempted.
    Api.appVersion().onSuccess { (remote, apkUrl) ->
        val local = context.installedVersion()
        if (isNewer(remote, local)) {
            updateNote.value = "Есть версия $remote (у вас $local) — скачиваю…"
            // Download progress is funnelled back into updateNote via the callback.
            downloadAndInstall(context, apkUrl, UpdateNoteCallback(updateNote))
        } else {
            updateNote.value = "У вас последняя версия $local"
        }
    }.onFailure { updateNote.value = "Не удалось проверить: ${it.message}" }
    // Cleared after either outcome, and only once downloadAndInstall has returned, so busy stays
    // true during the download.
    updateBusy.value = false
}
