/*
 * Builds the note sheets: a template confirm step that regenerates the document, and an Ask AI
 * sheet. The Ask AI query text lives in one remembered state, which is passed to the sheet content
 * and read or written through small helpers.
 */
package com.pelradex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.tr

// Regenerates the document with the picked template and language, then closes the sheet.
private fun templateSheetConfirm(onClose: () -> Unit, pick: MutableState<String>, c: AppController, lang: MutableState<String>) {
    // When the pick yields null, regeneration is skipped, but the sheet still closes below.
    val picked = templateSheetPick(pick)
    if (picked != null) {
        c.remakeDocument(picked, templateSheetLang(lang))
    }
    onClose()
}

@Composable
private fun AskSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    // The state is remembered so the typed query survives recomposition. It starts empty.
    val qDelegate = remember { mutableStateOf("") }
    val cs = MaterialTheme.colorScheme
    val rec = d.recording
    val samples = listOf(
        tr("\uc8fc\uc694 \ub0b4\uc6a9\uc744 \uc54c\ub824 \uc918", "What are the main points?"),
        tr("\uc815\ud574\uc9c4 \uac83\uc744 \uc54c\ub824 \uc918", "What was decided?"),
        tr("\ud574\uc57c \ud560 \uc77c\uc744 \uc815\ub9ac\ud574 \uc918", "List the to-dos")
    )
    NoteSheet(tr("AI\uc5d0\uac8c \ubb3b\uae30", "Ask AI"), onClose, true) {
        // The query state and onClose are passed down so the content can read or set the query and
        // dismiss the sheet.
        askSheetContent(d, rec, samples, c, cs, onClose, qDelegate, this)
    }
}

/**
 * These accessors go straight to the state's value, so writing a new query recomposes whatever
 * reads it.
 */
private fun askSheetQuery(q: MutableState<String>): String {
    return q.value
}

private fun askSheetSetQuery(q: MutableState<String>, s: String) {
    q.value = s
}
