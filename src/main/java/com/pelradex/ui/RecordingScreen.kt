/*
 * Draws the screen shown while a recording is running, built from the controller's recording,
 * live-text, user, preference and translation flows. Nothing is drawn until a recording exists. A
 * 200 ms loop re-reads the controller's clock so the status line keeps ticking between flow
 * updates. Local flags decide which memo dialog, context dialog or sheet is layered after the main
 * layout. The bottom controls either set those flags or call the controller directly, and the
 * chosen tab index is passed to both the live view and the translate sheet.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelradex.AppController
import com.pelradex.note.NoteTime
import com.pelradex.rec.LiveStatus
import com.pelradex.tr

import kotlinx.coroutines.delay

@Composable
fun RecordingScreen(c: AppController) {
    val recordingState by c.recording.collectAsState()
    val live by c.live.collectAsState()
    val me by c.me.collectAsState()
    val prefs by c.prefs.collectAsState()
    val translation by c.translation.collectAsState()
    // With no recording in progress the function returns before any remembered state is created,
    // so the clock loop, the bookmark confirmation and the dialogs exist only while a recording
    // does.
    val r = recordingState ?: return

    // Elapsed recording clock, refreshed every 200 ms.
    var elapsed by remember { mutableLongStateOf(c.elapsedMs()) }
    // Keyed on Unit, the effect starts once when the screen enters composition, and the endless
    // loop ends only through cancellation at delay when the screen leaves.
    LaunchedEffect(Unit) {
        while (true) {
            elapsed = c.elapsedMs()
            delay(200)
        }
    }
    // Tab index into the PillTabs list below: 0 is Summary and 1 is Transcript, so the screen
    // opens on the transcript.
    var mode by remember { mutableStateOf(1) }
    // Null keeps the memo dialog closed, and a non-null value is the draft being typed; onMemo
    // opens it with an empty draft.
    var memo by remember { mutableStateOf<String?>(null) }
    // Works the same way as memo, but opening seeds the draft with the recording's current
    // context, or an empty string when there is none.
    var context by remember { mutableStateOf<String?>(null) }
    var language by remember { mutableStateOf(false) }
    var translate by remember { mutableStateOf(false) }
    /** The elapsed note clock at the last bookmark, -1 for none. Confirmed inline, not a toast. */
    var bookmarked by remember { mutableLongStateOf(-1L) }
    // Keyed on the timestamp, so a second bookmark restarts the effect and cancels the earlier
    // delay, keeping the confirmation up for 2.5 s after the latest tap; resetting to -1
    // relaunches the effect, and it then does nothing.
    LaunchedEffect(bookmarked) {
        if (bookmarked >= 0) { delay(2500); bookmarked = -1 }
    }
    val cs = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                leading = {
                    IconBtn(
                        Ico.Back,
                        tr("목록으로(녹음은 계속됩니다)", "Back to list (recording continues)"),
                        onClick = { c.back() },
                    )
                },
            )
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                Text(
                    tr("새 ${kindText(r.kind)} 노트", "New ${kindText(r.kind).lowercase()} note"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Row(
                    Modifier.padding(top = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot uses the outline colour while paused and the record red otherwise,
                    // matching the status text.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (r.paused) cs.outline else recordRed),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Stopping shows "Saving", pause shows "Paused", otherwise "Recording".
                    val status = tr(
                        when { r.stopping ->  "저장하는 중";r.paused -> "일시정지";else -> "녹음 중" },
                        when { r.stopping -> "Saving"; r.paused -> "Paused"; else -> "Recording" },
                    )
                    // The time comes from the ticking elapsed state rather than from r, so it
                    // refreshes every 200 ms even when the recording flow emits nothing.
                    Text(
                        "$status · ${NoteTime.offset(elapsed)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = if (r.paused) cs.outline else recordRed,
                    )
                    Spacer(Modifier.width(10.dp))
                    // Level meter, empty while paused.
                    Box(
                        Modifier
                            .width(64.dp)
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(cs.surfaceVariant),
                    ) {
                        // The fill width is the fraction of the 64 dp track: a level of 0.25 fills
                        // 16 dp, and an out-of-range 1.4 is clamped to 1 and fills the track.
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(if (r.paused) 0f else r.level.coerceIn(0f, 1f))
                                .background(cs.onSurface),
                        )
                    }
                }
                // Chunks saved on the device and how many of them are uploaded.
                Hint(
                    tr(
                        if (r.closedChunks == 0) "기기에 저장하고 있습니다"
                        else "기기에 저장 중 · 조각 ${r.closedChunks}개 중 ${r.uploadedChunks}개 올림",
                        if (r.closedChunks == 0) "Saving to device"
                        else "Saving to device · ${r.uploadedChunks}/${r.closedChunks} chunks uploaded",
                    ) + tr(" · 화면을 꺼도 녹음은 계속됩니다", " · Recording continues with the screen off"),
                )
                // Shown whenever the context is non-null, so an empty string still produces a bare
                // "Context:" line.
                r.context?.let { Hint(tr("맥락: $it", "Context: $it"), Modifier.padding(top = 2.dp)) }
                // A confirmation that the bookmark landed.
                if (bookmarked >= 0) {
                    Text(
                        tr("${NoteTime.offset(bookmarked)}에 북마크를 남겼습니다", "Bookmarked at ${NoteTime.offset(bookmarked)}"),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            // An interruption message is drawn as a banner in the theme's error colour for as long
            // as the recording state carries it.
            r.interrupted?.let { Banner(it, cs.error) }
            // The live text stream is reconnecting; recording itself goes on.
            if (live.status == LiveStatus.Reconnecting) {
                Banner(
                    tr("실시간 글을 다시 잇는 중입니다. 녹음은 계속됩니다.", "Reconnecting live text. Recording continues."),
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onSelect stores the tapped index in mode, which LiveView and the translate sheet
                // both read.
                PillTabs(
                    items = listOf(tr("요약", "Summary"), tr("스크립트", "Transcript")),
                    active = mode,
                    onSelect = { mode = it },
                )
                // The weighted spacer takes the free width, pushing the translate chip to the
                // row's end.
                Spacer(Modifier.weight(1f))
                // The chip gets the target language only when translation is on in prefs;
                // otherwise it gets null.
                TranslateChip(
                    if (prefs.translate) prefs.translateTo else null,
                    onClick = { translate = true },
                )
            }
            // weight(1f) gives the live view all height left after the header and tab row, and
            // because Controls is drawn later in the same Box, it overlays the bottom of this
            // view.
            LiveView(
                live = live,
                translation = translation,
                paused = r.paused,
                mode = mode,
                retry = c::retryLiveSummary,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }
        // onBookmark reads the clock for the on-screen confirmation and calls addMark without an
        // offset, so the two readings come from separate calls.
        Controls(
            recording = r,
            modifier = Modifier.align(Alignment.BottomCenter),
            pauseOrResume = c::pauseOrResume,
            stop = c::stopRecording,
            onContext = { context = r.context.orEmpty() },
            onBookmark = { bookmarked = c.elapsedMs(); c.addMark("bookmark") },
            onMemo = { memo = "" },
            onLanguage = { language = true },
        )
    }
    // The remember inside this let block lives only while memo is non-null; closing the dialog
    // forgets it, so each new memo captures a fresh time.
    memo?.let { text ->
        // The clock is read when the memo opens, not when it is saved.
        val at = remember { c.elapsedMs() }
        // Confirming with blank text closes the dialog without adding a mark; otherwise the mark
        // is stamped with the time captured at opening.
        AlertDialog(
            onDismissRequest = { memo = null },
            confirmButton = {
                TextButton(onClick = {
                    if (text.isNotBlank()) c.addMark("memo", markText = text, offsetMs = at)
                    memo = null
                }) { Text(tr("붙이기", "Attach")) }
            },
            dismissButton = { TextButton(onClick = { memo = null }) { Text(tr("취소", "Cancel")) } },
            title = { Text(tr("${NoteTime.offset(at)} 메모", "Memo at ${NoteTime.offset(at)}")) },
            text = {
                Column {
                    // Each keystroke writes the draft back into memo, keeping it non-null and the
                    // dialog open.
                    AppTextField(
                        text, { memo = it },
                        label = tr("붙일 내용", "What to attach"),
                        singleLine = false, minLines = 2, maxLines = 4,
                    )
                    Hint(tr("녹음 중에 떠오른 생각을 붙입니다. 요약에 참고합니다.", "Attach a thought from the recording. Used to summarise."))
                }
            },
        )
    }
    // Saving passes the draft to setSessionContext unchanged, even when it is blank; only Cancel
    // or dismissal leaves the context as it was.
    context?.let { text ->
        AlertDialog(
            onDismissRequest = { context = null },
            confirmButton = {
                TextButton(onClick = { c.setSessionContext(text); context = null }) { Text(tr("저장", "Save")) }
            },
            dismissButton = { TextButton(onClick = { context = null }) { Text(tr("취소", "Cancel")) } },
            title = { Text(tr("고객, 장소, 섞어 말하는 용어", "Who, where, and terms").trim()) },
            text = {
                Column {
                    // Edits go back into context, so the field and the later Save both see the
                    // latest draft.
                    AppTextField(
                        text, { context = it },
                        label = tr("고객, 장소, 섞어 말하는 용어", "Who, where, and terms"),
                        singleLine = false, minLines = 3, maxLines = 5,
                    )
                    Hint(tr("고유명사를 매 문단 살리려면 한 번만 적어두면 됩니다.", "Say a name once, and every summary keeps it."))
                }
            },
        )
    }
    if (language) {
        // The sheet is composed only while language is true, so the language value handed to its
        // content is always true here.
        NoteSheet(tr("문서 언어", "Document language"), onDismiss = { language = false }) {
            languageSheetContent(c, me, language)
        }
    }
    if (translate) {
        // The translate sheet also receives mode, so its content knows whether the summary or the
        // transcript tab is active.
        NoteSheet(tr("번역", "Translate"), onDismiss = { translate = false }, true) {
            translateSheetContent(c, prefs, translate, mode)
        }
    }
}
