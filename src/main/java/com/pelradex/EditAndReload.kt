/*
 * Runs a caller-supplied edit, puts the summary it returns into the detail state, and then reloads
 * the note. Any Exception from either stage becomes a user message through reportSaveError rather
 * than being thrown.
 */
package com.pelradex

import com.pelradex.api.ApiException
import kotlinx.coroutines.flow.update

/**
 * Runs an edit that returns the new summary, then reloads the fresh note.
 * Any failure is reported as a message instead of being thrown.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun AppController.editAndReload(id: String, block: suspend (String) -> String?) {
    val summary = try {
        block(id)
    } catch (@Suppress("TooGenericExceptionCaught") throwable: Exception) {
        reportSaveError(throwable)
        // Returning here leaves detail untouched and skips the reload when the edit fails.
        return
    }
    try {
        detail.update { it.copy(undoable = summary) }
        loadDetail(id, true)
    } catch (@Suppress("TooGenericExceptionCaught") throwable: Exception) {
        reportSaveError(throwable)
    }
}

private fun AppController.reportSaveError(throwable: Exception) {
    // An ApiException's own message is shown when it is non-null; any other exception, or a null
    // message, falls back to the generic connection text.
    message.value = (throwable as? ApiException)?.message
        ?: tr("저장하지 못했습니다. 연결을 확인해 주세요.", "Couldn't save. Check your connection.")
}
