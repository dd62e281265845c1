/*
 * Renders a sheet for asking questions about one note: a scrollable area listing each ask with its
 * answer and source buttons, then an input row that sends new questions through the controller.
 * Before any ask exists, it shows sample questions that send when tapped. Sending depends on the
 * recording's transcript being ready. The draft is kept with rememberSaveable and cleared after
 * each send. Tapping a source shows that evidence through the controller and then closes the
 * sheet.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.tr
import com.pelradex.note.NoteTime

/* 「이 노트에 묻기」 — 답변은 저장하지 않는다. */

/* ───────────────────────────── 노트에 묻기. */

@Composable
fun ColumnScope.AskSheet(c: AppController, d: DetailUi, cs: ColorScheme, onClose: () -> Unit) {
    val samples = listOf(tr("이 노트에서 결정된 사항은?", "What was decided in this note?"), tr("후속 조치를 보여줘", "Show follow-up actions"),
        tr("언급된 질문들을 나열해줘", "List the questions raised"))
    val rec = d.recording
    // Draft question; it is reset to empty right after each send, from either the keyboard action
    // or the send button.
    var q by rememberSaveable { mutableStateOf("") }
    SheetScroll(Modifier.heightIn(min = 160.dp, max = 460.dp).padding(horizontal = 20.dp)) {
        if (d.asks.isEmpty()) {
            // A null recording counts as not ready, so the hint appears and the sample rows below
            // stay disabled.
            if (rec == null || !rec.transcriptReady) {
                Hint(tr("전사가 끝나면 이 노트에 대해 물을 수 있습니다.", "You can ask about this note once the transcript is ready."), Modifier.padding(vertical = 8.dp))
            }
            // 예시 질문은 누르면 바로 보낸다.
            samples.forEach { s ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = rec != null && rec.transcriptReady) { c.ask(s) }.padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ico.Spark, size = 16.dp); Spacer(Modifier.width(12.dp))
                    Text(s, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // Asks render in list order, so a new question appears at the bottom with a spinner until
        // its answer arrives.
        d.asks.forEach { a ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(a.question, Modifier.clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainerLow)
                    .padding(horizontal = 14.dp, vertical = 9.dp), fontWeight = FontWeight.Bold)
                // A null answer means the request is still pending; failed is checked only once an
                // answer exists, so a failure's message is the answer text shown in the error
                // color.
                if (a.answer == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp)); Hint(tr("답을 만드는 중…", "Writing an answer…"))
                    }
                } else if (a.failed) {
                    Text(a.answer, color = cs.error, style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(a.answer, style = MaterialTheme.typography.bodyLarge)
                }
                val ev = a.evidence
                if (ev.isNotEmpty()) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Shows at most four sources. Each label joins the recording's start time with
                    // the evidence's startMs, and rec may be passed as null. Evidence is shown
                    // before the sheet is closed.
                    ev.take(4).forEach { e -> SmallButton(tr("근거", "Source") + " " + NoteTime.wall(rec?.startedAt, e.startMs)) { c.showEvidence(e); onClose() } }
                }
            }
        }
        // The note appears only after at least one question has been asked.
        if (d.asks.isNotEmpty()) Hint(tr("질문과 답은 저장하지 않습니다. 답은 전사에 있는 내용만으로 만듭니다.", "Questions and answers aren't saved. Answers use only what's in the transcript."),
            Modifier.padding(vertical = 8.dp))
    }
    // imePadding keeps the input row above the on-screen keyboard.
    Row(Modifier.fillMaxWidth().imePadding().padding(start = 16.dp, top = 8.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Typed text is cut to 500 characters. The keyboard action sends any non-blank draft and
        // clears it.
        Field(q, { q = it.take(500) }, tr("이 노트에 대해 궁금한 것을 물어보세요.", "Ask anything about this note."),
            Modifier.weight(1f), onDone = { if (q.isNotBlank()) { c.ask(q); q = "" } })
        Spacer(Modifier.width(8.dp))
        // 보낼 수 있을 때만 버튼이 켜진 색으로 바뀐다.
        val can = q.isNotBlank() && !d.asking && rec != null && rec.transcriptReady
        Box(Modifier.size(44.dp).clip(CircleShape).background(if (can) cs.primary else cs.surfaceVariant)
            .clickable(enabled = can, role = Role.Button) { c.ask(q); q = "" }, contentAlignment = Alignment.Center) {
            Icon(Ico.Send, tr("보내기", "Send"), 20.dp, if (can) cs.onPrimary else cs.outline)
        }
    }
}
