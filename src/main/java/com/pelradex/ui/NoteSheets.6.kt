/*
 * Renders two bottom sheets: one lists the transcript's speakers and opens a rename dialog, and
 * one moves the recording to a folder or opens a new-folder dialog. Each dialog's visibility lives
 * in remembered MutableState, set from a sheet row and cleared on dismiss. Each dialog is composed
 * after its sheet, outside the sheet's content. The two top-level ask helpers send the query to
 * AppController.ask, then pass an empty string to askSheetLambda2.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.api.FolderInfo
import com.pelradex.api.Speaker
import com.pelradex.tr

/**
 * Calls c.ask only when askSheetLambda1 returns non-blank text, so a blank query sends nothing and
 * is not reset.
 */
private fun askSheetLambda3_1_1_0(c: AppController, q: MutableState<String>) {
    if (askSheetLambda1 (q).isNotBlank()) {
        c.ask(askSheetLambda1 (q))
        askSheetLambda2 (q, "")
    }
}

/**
 * Unlike the helper above, this calls c.ask without checking for blank text.
 */
private fun askSheetLambda3_1_2_0(c: AppController, q: MutableState<String>) {
    c.ask(askSheetLambda1 (q))
    askSheetLambda2 (q, "")
}

@Composable
private fun SpeakersSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    // Speaker whose rename dialog is open, or null when none is.
    val renaming = remember { mutableStateOf<Speaker?>(null) }
    NoteSheet(tr("\ud654\uc790 \uc774\ub984 \ubc14\uafb8\uae30", "Rename speakers"), onClose) {
        SheetGroup {
            // When there is no transcript or no speaker list, the group renders with no rows.
            d.transcript?.speakers?.forEach { sp ->
                SheetRow(
                    sp.name,
                    Ico.Person,
                    sub = if (sp.confirmed) null
                    else tr("\uc774\ub984\uc744 \uc815\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4", "No name set"),
                    onClick = remember(sp) { { speakersSheetLambda2(renaming, sp) } }
                )
            }
        }
        Hint(
            tr(
                "\ud55c \ubc88 \ubc14\uafb8\uba74 \uc804\uc0ac \uc804\uccb4\uc640 \ubb38\uc11c\uc5d0 \ud568\uaed8 \uc801\uc6a9\ub429\ub2c8\ub2e4.",
                "A change applies to the whole transcript and the document."
            ),
            Modifier.padding(horizontal = 24.dp, vertical = 6.dp)
        )
    }
    // The dialog shows whenever renaming holds a speaker; confirming passes that speaker's id and
    // the typed name to renameSpeaker, and dismissing sets renaming back to null.
    speakersSheetLambda1(renaming)?.let { sp ->
        SpeakerDialog(
            sp,
            remember(sp, c) { { name: String -> c.renameSpeaker(sp.id, name) } },
            remember { { speakersSheetLambda2(renaming, null) } }
        )
    }
}

private fun speakersSheetLambda1(renaming: MutableState<Speaker?>): Speaker? {
    return renaming.value
}

private fun speakersSheetLambda2(renaming: MutableState<Speaker?>, value: Speaker?) {
    renaming.value = value
}

@Composable
private fun FolderSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    // Collecting as State makes the sheet recompose each time c.folders emits a new list.
    val folders = c.folders.collectAsState()
    // Null when there is no recording or it has no folder.
    val now = d.recording?.folder
    // Whether the new-folder name dialog is shown.
    val naming = remember { mutableStateOf(false) }
    NoteSheet(tr("\ud3f4\ub354\uc5d0 \ub123\uae30", "Move to folder"), onClose) {
        folderSheetLambda4(now, folders, c, onClose, naming)
    }
    if (folderSheetLambda2(naming)) {
        // Remembered inside the if, so this text leaves the composition when the dialog closes and
        // starts empty the next time it opens.
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = remember { { folderSheetLambda3(naming, false) } },
            confirmButton = { folderSheetLambda9(c, onClose, name, naming) },
            dismissButton = { folderSheetLambda10(naming) },
            title = { Text(tr("\uc0c8 \ud3f4\ub354", "New folder")) },
            text = { folderSheetLambda11(name) }
        )
    }
}

/**
 * Reading value during composition subscribes the caller to later folder updates.
 */
private fun folderSheetLambda0(folders: State<List<FolderInfo>>): List<FolderInfo> {
    return folders.value
}

private fun folderSheetLambda2(naming: MutableState<Boolean>): Boolean {
    return naming.value
}

private fun folderSheetLambda3(naming: MutableState<Boolean>, value: Boolean) {
    naming.value = value
}
