/*
 * Builds the contents of a note's action sheets: the more menu, the context editor and the buttons
 * for confirming a delete. The menu and editor share state with the caller through MutableState
 * holders. A non-null contextState marks context editing, and the editor sets it back to null on
 * save. confirmDeleteState is set true from the menu and false by either confirmation button. Rows
 * that need their own sheet call onOpen with a NoteSheetKind, and note changes go through
 * AppController.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.api.Recording
import com.pelradex.plural
import com.pelradex.tr

// --- More sheet ---------------------------------------------------------

@Composable
fun ColumnScope.moreSheetContent(
    c: AppController, onClose: () -> Unit, d: DetailUi, onOpen: (NoteSheetKind) -> Unit,
    rec: Recording?, contextState: MutableState<String?>, confirmDeleteState: MutableState<Boolean>,
) {
    SheetGroup {
        // Copies the note, then closes the sheet.
        SheetRow(tr("내용 복사", "Copy content"), Ico.Copy) { c.copyNote(); onClose() }
    }
    SheetGroup {
        SheetRow(tr("화자 이름 바꾸기", "Rename speakers"), Ico.People,
            enabled = !d.transcript?.speakers.isNullOrEmpty()) { onOpen(NoteSheetKind.Speakers) }
        // The subtitle shows at most the first 40 characters of the saved context, and none when
        // there is no recording or context.
        SheetRow(tr("맥락 입력", "Add context"), Ico.Lines, subtitle = rec?.context?.take(40)) {
            // Stores the current context, or an empty string when there is none; any non-null
            // value, even an empty one, starts editing, while null means no editing.
            contextState.value = rec?.context ?: ""
        }
        SheetRow(tr("폴더에 넣기", "Move to folder"), Ico.Folder, subtitle = rec?.folder) {
            onOpen(NoteSheetKind.Folder)
        }
        // Counts only to-dos whose status is exactly "open"; with zero open the subtitle is
        // hidden, otherwise it shows the count, e.g. 3 open gives "남은 할 일 3개".
        val open = d.todos.count { it.status == "open" }
        SheetRow(tr("할 일", "To-dos"), Ico.Todo,
            subtitle = if (open > 0) tr("남은 할 일 ${open}개", "${plural(open, "to-do")} left") else null,
        ) { onOpen(NoteSheetKind.Todos) }
    }
    SheetGroup {
        // Only raises the confirmation flag; the delete itself happens in confirmDeleteButton.
        SheetRow(tr("노트 삭제", "Delete note"), Ico.Trash, destructive = true) { confirmDeleteState.value = true }
    }
}

// --- Context input sheet ------------------------------------------------

@Composable
fun contextInputSheet(
    c: AppController,
    onClose: () -> Unit,
    valueState: MutableState<String>,
    contextState: MutableState<String?>,
) {
    Column(
        Modifier.padding(16.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("맥락 입력", "Add context"), style = MaterialTheme.typography.titleMedium)
        Text(tr(
            "링크, 참가자 정보, 노트 방향 같은 자료를 적어 두면 노트 생성에 함께 반영돼요.",
            "Add links, participant details, or notes on the direction to include when generating the note.",
        ), style = MaterialTheme.typography.bodySmall)
        Surface(color = SurfColor, shape = RoundedCornerShape(12.dp)) {
            BasicTextField(
                value = valueState.value,
                onValueChange = { valueState.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(12.dp),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = ColorFg),
                decorationBox = { inner ->
                    if (valueState.value.isEmpty()) {
                        Text(tr("여기에 붙여넣으세요", "Paste here"),
                            style = MaterialTheme.typography.bodyLarge, color = ColorFgFaint)
                    }
                    inner()
                },
            )
        }
        // Saves the text first, then clears contextState to end editing, then closes.
        Button(
            onClick = {
                c.saveContext(valueState.value)
                contextState.value = null
                onClose()
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text(tr("저장", "Save"), fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(8.dp))
    }
}

// --- Delete confirmation ------------------------------------------------

@Composable
fun confirmDeleteButton(onClose: () -> Unit, c: AppController, confirmDeleteState: MutableState<Boolean>) {
    TextButton(
        onClick = { confirmDeleteState.value = false; onClose(); c.deleteNote() },
    ) { Text(tr("삭제", "Delete"), color = MaterialTheme.colorScheme.error) }

}

@Composable
fun cancelDeleteButton(confirmDeleteState: MutableState<Boolean>) {
    // Cancelling only resets the flag and does not call any onClose.
    TextButton(onClick = { confirmDeleteState.value = false }) { Text(tr("취소", "Cancel")) }
}
