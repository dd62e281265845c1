/*
 * Composables for choosing a note's folder: a height-capped scrolling list where tapping a row
 * moves the note through AppController.moveToFolder and then closes the sheet, plus a naming mode
 * driven by the shared naming flag. The name state is owned by the caller and shared by the field
 * and the Save button. Save moves the note, leaves naming mode and closes; Cancel only leaves
 * naming mode.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.api.FolderInfo
import com.pelradex.tr

// This file holds the folder-naming part of the note sheets: the scrolling folder list with its
// rows and group buttons, the folder name field, and the save and cancel buttons. foldersOf reads
// the folder list and setNaming sets the naming flag; both are declared in the other parts of this file.
@Composable private fun ColumnScope.FolderSheetScroll(
    now: String?, folders: State<List<FolderInfo>>, c: AppController,
    onClose: () -> Unit, naming: MutableState<Boolean>,
) {
    SheetScroll(Modifier.heightIn(max = 420.dp)) {
        SheetGroup {
            // Rows come in the order foldersOf returns; tapping the current folder (the checked
            // row) only closes, without calling moveToFolder.
            foldersOf(folders).forEach { f ->
                SheetRow(f.name, Ico.Folder, trailing = {
                    if (f.name == now) Icon(Ico.Check, size = 18.dp)
                }) { if (f.name != now) c.moveToFolder(f.name); onClose() }
            }
            // Switches to naming mode and keeps the sheet open.
            SheetRow(tr("새 폴더…", "New folder…"), Ico.Plus) { setNaming(naming, true) }
        }
        // The removal group appears only when the note has a folder; passing null to moveToFolder
        // clears it.
        if (now != null) SheetGroup {
            SheetRow(tr("폴더에서 빼기", "Remove from folder"), Ico.Close) {
                c.moveToFolder(null); onClose()
            }
        }
    }
}

@Composable private fun FolderNameField(name: MutableState<String>) {
    // Folder names are capped at 60 characters.
    Field(name.value, { name.value = it.take(60) },
        tr("폴더 이름", "Folder name"))
}

@Composable private fun FolderSaveButton(
    c: AppController, onClose: () -> Unit, name: MutableState<String>, naming: MutableState<Boolean>,
) {
    // Disabled while the name is blank, so "   " cannot be saved, but a name like " Work " is
    // passed on untrimmed.
    TextButton(
        onClick = { c.moveToFolder(name.value); setNaming(naming, false); onClose() },
        enabled = name.value.isNotBlank(),
    ) {
        Text(tr("저장", "Save"), style = TypeBody, color = Accent, fontWeight = FontWeight.SemiBold)
    }
}

@Composable private fun FolderCancelButton(naming: MutableState<Boolean>) {
    // Leaves the typed name in its state.
    TextButton(onClick = { setNaming(naming, false) }) {
        Text(tr("취소", "Cancel"), style = TypeBody, color = TextSecondary, fontWeight = FontWeight.Medium)
    }
}
