/*
 * Builds the "More" sheet for a recording's detail view, with actions to re-transcribe, open the
 * outline sheet, edit the topic/attendee context and delete the transcript. Each action either
 * calls AppController, hands off to another sheet through onOpen, or sets local state that shows a
 * dialog drawn after the sheet. The context dialog is driven by contextText, which is filled from
 * the repository and cleared on save or cancel. Deletion goes through a confirmation flag.
 * Finished actions call onClose.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.tr

/** 하단 시트(MoreSheet) — 주제/참석자 맥락 편집, 전사 삭제 */
@Composable
private fun MoreSheet(d: DetailUi, c: AppController, onOpen: (NoteSheetKind) -> Unit, onClose: () -> Unit) {
    val rec = d.recording
    // Null hides the context dialog; a non-null value is the stored context the dialog starts
    // from.
    var contextText: String? by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    NoteSheet(tr("더보기", "More"), onClose) {
        TextAction(tr("이 녹음 다시 전사 + 보강", "Re-transcribe + improve this recording"), caption1) {
            // Launched on the controller's scope, so the toast and onClose run only after
            // reprocessRecording returns.
            c.scope.launch {
                c.reprocessRecording(rec.localId)
                showToast(tr("전체 품질 재전사가 백그라운드에서 이어집니다", "Full re-transcription continues in the background"))
                onClose()
            }
        }
        TextAction(tr("강의 개요 만들기", "Create lecture outline"), caption1) {
            onOpen(NoteSheetKind.Outline)
        }
        TextAction(tr("주제/참석자 맥락 편집", "Edit topic/attendee context"), caption1) {
            // Filling contextText from the repository is what makes the context dialog below
            // appear.
            contextText = c.repo.getRecordingContext(rec.localId)
        }
        TextAction(tr("전사 삭제", "Delete transcript"), MaterialTheme.colorScheme.error) { confirmDelete = true }
    }
    // 맥락 편집 — 주제·참석자·자주 나오는 이름(문서를 다시 만들 때 참고)
    contextText?.let { text ->
        var value by remember { mutableStateOf(text) }
        // The editable value is seeded once from the loaded text, and edits stay local until Save
        // hands them to the controller.
        AlertDialog(
            onDismissRequest = { contextText = null },
            confirmButton = {
                TextButton({
                    c.saveRecordingContext(value)
                    // Clearing contextText removes the dialog before the sheet itself is closed.
                    contextText = null
                    onClose()
                }) {
                    Text(tr("저장", "Save"))
                }
            },
            dismissButton = {
                TextButton({ contextText = null }) { Text(tr("취소", "Cancel")) }
            },
            title = { Text(tr("주제/참석자 맥락", "Topic/attendee context")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Hint(tr(
                        "주제, 참석자, 자주 나오는 이름을 적어 두면 문서를 다시 만들 때 참고합니다.",
                        "Note the topic, attendees, and names that come up often. They're used when the document is remade."
                    ))
                    // Input is cut to 2000 characters: pasting 2500 keeps only the first 2000.
                    Field(value, { value = it.take(2000) }, placeholder = tr(
                        "예: 3주차 인적자원관리, 김 교수",
                        "e.g. Week 3 HR Management, Prof. Kim"
                    ), minLines = 4)
                }
            },
        )
    }
    // The delete dialog is a sibling of the sheet, so it can show while the sheet is still open.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(tr("이 전사를 삭제할까요?", "Delete this transcript?")) },
            text = { Text(tr(
                "전사와 요약, 개요, 용어 정리를 지웁니다. 되돌릴 수 없습니다. 녹음 파일은 그대로 있어 나중에 다시 전사할 수 있습니다.",
                "This clears the transcript, summary, outline, and term study. Cannot be undone. The recording stays, so you can re-transcribe it later."
            )) },
            confirmButton = {
                TextButton({
                    // The flag is reset first so the dialog is gone before the transcript is
                    // deleted and the sheet closes.
                    confirmDelete = false
                    c.deleteCurrentTranscript()
                    onClose()
                }) {
                    Text(tr("삭제", "Delete"), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text(tr("취소", "Cancel")) } },
        )
    }
}
