/*
 * Routes each NoteSheetKind to its sheet and hands every sheet the same DetailUi, AppController
 * and onClose callback. Only the More sheet also receives onOpen, so it is the one sheet that can
 * switch to another kind.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.tr

// Picks and shows the sheet for each kind.
@Composable
fun NoteSheets(kind: NoteSheetKind, d: DetailUi, c: AppController, onOpen: (NoteSheetKind) -> Unit, onClose: () -> Unit) {
    when (kind) {
        NoteSheetKind.More -> MoreSheet(d, c, onOpen, onClose)
        NoteSheetKind.Todos -> NoteSheet(tr("할 일", "To-dos"), onClose) {
            // The 520dp height cap keeps a long to-do list from making the sheet taller than that.
            Box(Modifier.heightIn(max = 520.dp)) { TodoList(d, c) }
        }
        NoteSheetKind.Template -> TemplateSheet(d, c, onClose)
        NoteSheetKind.Ask -> AskSheet(d, c, onClose)
        NoteSheetKind.Speakers -> SpeakersSheet(d, c, onClose)
        NoteSheetKind.Share -> NoteSheet(tr("노트 공유", "Share note"), onClose) {
            SheetGroup {
                // Each row runs its controller action first and then calls onClose, so the sheet
                // is dismissed after the share or email has been started.
                SheetRow(tr("내용 공유", "Share content"), Ico.Share,
                    sub = tr("문서를 글로 다른 앱에 보냅니다", "Send the document as text to another app"),
                    onClick = { c.shareNote(); onClose() })
                SheetRow(tr("이메일로 보내기", "Send by email"), Ico.Mail,
                    sub = tr("메일 앱의 새 편지에 넣습니다", "Puts it in a new message in your mail app"),
                    onClick = { c.emailNote(); onClose() })
            }
        }
        NoteSheetKind.Folder -> FolderSheet(d, c, onClose)
    }
}
