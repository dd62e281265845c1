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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.RecordingUi
import com.pelradex.Settings
import com.pelradex.api.Me
import com.pelradex.note.DOC_LANGUAGES
import com.pelradex.note.NoteTime
import com.pelradex.rec.LiveParagraph
import com.pelradex.rec.LiveStatus
import com.pelradex.rec.LiveTranslation
import com.pelradex.rec.LiveUi
import com.pelradex.rec.SummaryState
import com.pelradex.rec.TRANSLATE_LANGUAGES
import com.pelradex.rec.TranslateUi
import com.pelradex.rec.TranslationState
import com.pelradex.rec.translateLabel
import com.pelradex.tr
import kotlinx.coroutines.delay

@Composable
fun RecordingScreen(c: AppController) {
    val recordingState by c.recording.collectAsState()
    val live by c.live.collectAsState()
    val me = c.me.collectAsState()
    val prefsState = c.prefs.collectAsState()
    val prefs by prefsState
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
    val modeState = remember { mutableStateOf(1) }
    var mode by modeState
    // Null keeps the memo dialog closed, and a non-null value is the draft being typed; onMemo
    // opens it with an empty draft.
    var memo by remember { mutableStateOf<String?>(null) }
    // Works the same way as memo, but opening seeds the draft with the recording's current
    // context, or an empty string when there is none.
    var context by remember { mutableStateOf<String?>(null) }
    val languageState = remember { mutableStateOf(false) }
    var language by languageState
    val translateState = remember { mutableStateOf(false) }
    var translate by translateState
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
                left = {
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
                            .background(if (r.paused) cs.outline else RecordRed),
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
                        color = if (r.paused) cs.outline else RecordRed,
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
                onRetrySummary = c::retryLiveSummary,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }
        // onBookmark reads the clock for the on-screen confirmation and calls addMark without an
        // offset, so the two readings come from separate calls.
        Controls(
            r = r,
            modifier = Modifier.align(Alignment.BottomCenter),
            onPause = c::pauseOrResume,
            onStop = c::stopRecording,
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
                    if (text.isNotBlank()) c.addMark("memo", text = text, atMs = at)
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
            title = { Text(tr("고객, 장소, 섞어 말하는 용어", "Who, where, and terms")) },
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
        // The sheet is composed only while language is true; its content closes it by setting the
        // shared flag back to false after a pick.
        NoteSheet(tr("문서 언어", "Document language"), onDismiss = { language = false }) {
            NoteSheetLanguage(c, me, languageState)
        }
    }
    if (translate) {
        // The translate sheet also receives mode, so its content knows whether the summary or the
        // transcript tab is active.
        NoteSheet(tr("번역", "Translate"), onDismiss = { translate = false }, true) {
            translateSheetContent(c, prefsState, translateState, modeState)
        }
    }
}

/*
 * Shows the live transcript while recording. When there is no text yet it shows a status
 * placeholder; otherwise it shows a lazy list of closed paragraphs, then an "open" item for text
 * still being spoken, then an "end" item with hints. Two effects share the `following` flag and
 * the list state: one sets the flag when a scroll ends, and the other jumps to the last item on
 * each content change while the flag is set. Every message is passed to `tr` in Korean and
 * English.
 */

@Composable
private fun LiveView(
    live: LiveUi,
    translation: TranslateUi,
    paused: Boolean, mode: Int, onRetrySummary: (String) -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    // Starts true so the first text scrolls into view, and it stays true until the user scrolls
    // away from the bottom.
    val following = remember { mutableStateOf(true) }
    val openText = live.openText
    // Keep following new text only while the list is scrolled to the bottom.
    LaunchedEffect(listState.isScrollInProgress) {
        // The flag is judged only once a scroll has settled, so a drag in progress never flips it
        // back and forth.
        if (!listState.isScrollInProgress) {
            following.value = !listState.canScrollForward
        }
    }
    // Any change in paragraphs, open text, partial text, mode or translation restarts this effect.
    LaunchedEffect(live.paragraphs, openText, live.partial, mode, translation.items) {
        if (following.value) {
            // Index paragraphs.size + 1 is the "end" item: with 3 paragraphs at 0 to 2, "open" is
            // 3 and "end" is 4.
            listState.scrollToItem(live.paragraphs.size + 1)
        }
    }
    val cs = MaterialTheme.colorScheme
    // The placeholder is drawn only when `live.isEmpty`; for `On` it also depends on whether
    // recording is paused.
    val placeholder = when (live.status) {
        LiveStatus.Off -> tr("실시간 글 없이 녹음하고 있습니다.\n끝내면 문서로 만들 수 있습니다.", "Recording without live text.\nYou can make a document when you finish.")
        LiveStatus.Unavailable -> tr("지금은 실시간 글을 볼 수 없습니다.\n녹음은 계속되고, 끝나면 문서로 만들어집니다.", "Live text isn't available right now.\nRecording continues and becomes a document when you finish.")
        LiveStatus.Reconnecting -> tr("서버에 연결되면 여기에 글이 나타납니다", "Text will appear here once connected to the server")
        LiveStatus.Connecting -> tr("실시간 글을 준비하고 있습니다", "Preparing live text")
        LiveStatus.On -> if (paused) {
            tr("일시정지 중입니다", "Paused")
        } else {
            tr("말을 시작하면 여기에 글이 나타납니다", "Start speaking and text will appear here")
        }
    }
    Box(modifier = modifier) {
        if (live.isEmpty) {
            Text(
                placeholder,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = cs.onSurfaceVariant, textAlign = TextAlign.Center,
            )
        } else {
            // Partial, not-yet-final words are drawn at 45% of the normal text colour.
            val dim = cs.onSurface.copy(alpha = 0.45f)
            LazyColumn(
                modifier = Modifier.fillMaxSize(), state = listState,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying by paragraph id keeps each row's identity as new paragraphs are appended.
                items(live.paragraphs, key = { it.id }) { paragraph ->
                    liveParagraphItem(paragraph, mode, onRetrySummary, translation)
                }
                // This item always exists, even when it draws nothing, so the scroll target index
                // stays at paragraphs.size + 1.
                item(key = "open") {
                    if (mode == 1 && (openText.isNotEmpty() || live.partial.isNotEmpty())) {
                        Column {
                            // The time comes from the first open segment, and it is null when
                            // there are none.
                            TimeLabel(live.open.firstOrNull()?.startMs)
                            Text(
                                text = buildAnnotatedString {
                                    append(openText)
                                    if (live.partial.isNotEmpty()) {
                                        withStyle(SpanStyle(color = dim)) {
                                            // A space is added only when open text comes before
                                            // the partial, so "hello" plus "wor" shows "hello wor"
                                            // with "wor" dimmed.
                                            append(if (openText.isEmpty()) live.partial else " " + live.partial)
                                        }
                                    }
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    } else if (mode == 0 && (openText.isNotEmpty() || live.partial.isNotEmpty())) {
                        // Mode 0 shows a hint instead of the raw open text; any other mode shows
                        // nothing here.
                        Hint(tr("지금 이야기는 문단이 닫히면 요약됩니다.", "The current part is summarized when its paragraph closes."))
                    }
                }
                item(key = "end") {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The translation-stopped note is stacked above the status hint.
                        if (translation.stopped) {
                            Hint(tr("번역을 멈췄습니다. 번역 단추에서 언어를 다시 고르면 이어서 옮깁니다.", "Translation stopped. Pick a language again from the Translate button to continue."))
                        }
                        Hint(
                            if (live.status == LiveStatus.Unavailable) {
                                tr("실시간 글이 멈췄습니다. 녹음은 계속됩니다.", "Live text stopped. Recording continues.")
                            } else {
                                tr("실시간 글과 요약은 미리 보기입니다. 끝나면 더 정확하게 다시 만듭니다.", "Live text and summaries are previews. They're remade more accurately when you finish.")
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One closed paragraph of the live view: its summary in mode 0, otherwise its script line with the
 * paragraph's translation, labelled with the target language, once one exists.
 */
@Composable
private fun liveParagraphItem(p: LiveParagraph, mode: Int, onRetrySummary: (String) -> Unit, translation: TranslateUi) {
    if (mode == 0) SummaryBlock(p, onRetrySummary)
    else ScriptBlock(p.startMs, p.text, translation.items[p.id]?.let { it to translateLabel(translation.target) })
}

/*
 * Draws one live paragraph's summary area in Compose: a time label from its start time, then
 * content chosen by its summary state. The only way back out is onRetrySummary, called with the
 * paragraph's id when the failure prompt is tapped.
 */

// Lays out a paragraph's time label and its summary state
// (bullets, a hint while generating, a retry prompt on failure, or plain text).
@Composable
private fun SummaryBlock(p: LiveParagraph, onRetrySummary: (String) -> Unit) {
    // Cached once so the bullet markers, bullet text and failure prompt all draw from the same
    // theme colors.
    val cs = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TimeLabel(p.startMs)
        when (p.summaryState) {
            SummaryState.Done -> {
                // The title is skipped when empty; an empty bullets list then leaves only the time
                // label.
                if (p.title.isNotEmpty()) Text(p.title, style = MaterialTheme.typography.titleMedium)
                p.bullets.forEach {
                    Row {
                        // The fixed 16.dp marker width starts every bullet's text at the same
                        // indent.
                        Text("•", modifier = Modifier.width(16.dp), color = cs.onSurfaceVariant)
                        Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // While generating, show a hint; on failure, a tappable retry prompt.
            SummaryState.Generating -> Hint(tr("요약하는 중…", "Summarizing…"))
            // Padding follows clickable in the chain, so the tappable area includes the extra
            // vertical space.
            SummaryState.Failed -> Text(
                tr("요약하지 못했습니다. 눌러서 다시 시도", "Couldn't summarize. Tap to retry"),
                modifier = Modifier.clickable { onRetrySummary(p.id) }
                    .padding(vertical = 6.dp),
                color = cs.onSurface,
                style = MaterialTheme.typography.labelMedium
            )
            // Without a summary, show the original text, at most three lines.
            SummaryState.None ->
                Text(
                    p.text, color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 3
                )
        }
    }
}

/*
 * Renders script lines for a recording screen in Compose. Each ScriptBlock stacks a TimeLabel, the
 * line's text and, when a translation pair is passed, a TranslationLine that puts a bordered label
 * chip beside the translated text or a status message. All content comes from parameters, so no
 * state is shared between the pieces.
 */

/** Small offset label shown above a script line; [ms] is formatted by [NoteTime.offset],
 * and an absent value renders as an empty label. */
@Composable
private fun TimeLabel(ms: Long?) {
    // A null ms and a null result from NoteTime.offset both fall back to the empty string.
    Text(
        ms?.let { NoteTime.offset(it) ?: "" } ?: "",
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/** One script line with its start time label and its optional translation. */
@Composable
private fun ScriptBlock(
    startMs: Long,
    text: String,
    translation: Pair<LiveTranslation, String>? = null,
) {
    Column {
        TimeLabel(startMs)
        Text(text, style = MaterialTheme.typography.bodyLarge)
        // The pair's first value supplies the translation's text and state, and the second becomes
        // the chip label. A null pair draws nothing below the line.
        if (translation != null) TranslationLine(translation.first, translation.second)
    }
}

@Composable
private fun TranslationLine(t: LiveTranslation, label: String) {
    Row(
        modifier = Modifier.padding(top = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The padding before border sits outside the outline and nudges the chip down by 2dp. The
        // padding after border adds space inside the circle-shaped outline.
        Text(
            label,
            modifier =
                Modifier
                    .padding(top = 2.dp)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.width(8.dp))
        // Branch order matters. Non-empty text is shown even when the state is Failed. The failure
        // message appears only for empty text with state Failed, and empty text in any other state
        // shows the "Translating…" placeholder.
        when {
            t.text.isNotEmpty() ->
                Text(
                    t.text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            t.state == TranslationState.Failed ->
                Text(
                    tr("번역하지 못했습니다", "Couldn't translate"),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium,
                )
            else ->
                Text(
                    tr("번역 중…", "Translating…"),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
    }
}

/*
 * Draws the recording screen's bottom control bar: a pause/resume toggle on the left, a rounded
 * pill of four icon buttons in the middle, and a stop button on the right. Every look and enabled
 * state is read from the given RecordingUi, and each tap is only forwarded to its callback, so the
 * bar keeps no state of its own. While r.stopping is true, the pause, stop, bookmark and memo
 * controls are disabled.
 */

@Composable private fun Controls(
    r: RecordingUi,
    modifier: Modifier,
    onPause: () -> Unit, onStop: () -> Unit, onContext: () -> Unit,
    onBookmark: () -> Unit, onMemo: () -> Unit, onLanguage: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // One shared size for the four middle buttons, so they line up evenly inside the pill.
    val pill = 44.dp
    Row(
        modifier.fillMaxWidth().navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측: 일시정지/재시작 (단일 토글)
        Box(
            Modifier.size(60.dp).clip(CircleShape)
                .background(if (r.paused) RecordRed.copy(alpha = 0.14f) else cs.surfaceVariant)
                .clickable(enabled = !r.stopping, role = Role.Button, onClick = onPause)
                .semantics { contentDescription = if (r.paused) tr("이어서 녹음", "Resume recording") else tr("일시정지", "Pause") },
            contentAlignment = Alignment.Center,
        ) {
            // The icon passes null as its description because the enclosing Box's semantics
            // already give the label. While paused it shows Play in red, naming the action a tap
            // will take rather than the current state.
            Icon(if (r.paused) Ico.Play else Ico.Pause, null, 24.dp, if (r.paused) RecordRed else cs.onSurface)
        }
        // This spacer and the matching one after the pill have equal weight, so leftover width
        // splits evenly and the pill sits centred between the two fixed 60dp buttons.
        Spacer(Modifier.weight(1f))
        // 중앙: 맥락 · 북마크 · 메모 · 문서 언어
        Row(
            Modifier.clip(CircleShape).background(cs.background)
                .border(1.dp, cs.outlineVariant, CircleShape)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Context and language get no enabled argument, unlike bookmark and memo, so
            // r.stopping does not gate them here.
            IconBtn(Ico.Lines, tr("맥락 입력", "Add context"), size = pill, onClick = onContext)
            IconBtn(Ico.Bookmark, tr("북마크", "Bookmark"), enabled = !r.stopping, size = pill, onClick = onBookmark)
            IconBtn(Ico.Pen, tr("메모", "Memo"), enabled = !r.stopping, size = pill, onClick = onMemo)
            IconBtn(Ico.Globe, tr("문서 언어", "Document language"), size = pill, onClick = onLanguage)
        }
        Spacer(Modifier.weight(1f))
        // 우측: 녹음 종료
        Box(
            Modifier.size(60.dp).clip(CircleShape).background(cs.primary)
                .clickable(enabled = !r.stopping, role = Role.Button, onClick = onStop).semantics {
                    contentDescription = tr("끝내기", "Stop")
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Ico.Stop, null, 22.dp, cs.onPrimary) }
    }
}

/*
 * Draws a pill-shaped chip whose every visual and accessibility property follows from one on flag.
 * The flag comes from whether a translation target is set. Background, border, content colour,
 * spoken description and visible label all read that same flag, so they always switch together.
 */

// Pill-shaped toggle for live translation: filled with the primary colour while a
// target language is set, outlined otherwise.
@Composable
private fun TranslateChip(target: String?, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Null is the only off state; any non-null target turns the chip on.
    val on = target != null
    val fg = if (on) cs.onPrimary else cs.onSurface
    // Clip comes before background and clickable so the fill and the press ripple follow the
    // circle. Padding comes last, so the padded area is inside the tap target.
    Row(
        Modifier.clip(CircleShape)
            .background(if (on) cs.primary else Color.Transparent)
            .border(1.dp, if (on) cs.primary else cs.outlineVariant, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // This branch runs only when target is non-null, and the description names the
                // chosen language rather than just the action.
                contentDescription = if (on) {
                    tr("번역: " + translateLabel(target), "Translate: " + translateLabel(target))
                } else {
                    tr("번역(꺼짐)", "Translate (off)")
                }
            }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text share fg, so both contrast with either the filled or the transparent
        // background.
        Icon(Ico.Translate, size = 16.dp, color = fg)
        Spacer(Modifier.width(5.dp))
        // One ellipsized line keeps a long language label from making the pill taller.
        Text(
            if (on) tr("번역 · " + translateLabel(target), translateLabel(target))
            else tr("번역", "Translate"),
            color = fg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/*
 * Builds pieces of the recording screen in Jetpack Compose: small getters and setters over Compose
 * state holders, a memo input, a context input with an explanatory hint, and a sheet for choosing
 * the document output language. The inputs never keep their own state; each edit is length-capped
 * and written into a MutableState owned by the caller. saveMemo passes non-blank memo text to the
 * controller as a "memo" mark at the given time. The language sheet reads the user's document
 * language from the auth state and closes itself after a pick by setting its open flag to false.
 */

/**
 * Each getter returns the holder's current value, so calling one inside a composable makes that
 * composable recompose when the value changes.
 */
private fun recordingUi(s: State<RecordingUi>) = s.value
private fun liveUi(s: State<LiveUi>) = s.value
private fun currentMe(s: State<Me?>) = s.value
private fun currentSettings(s: State<Settings>) = s.value
private fun currentTranslation(s: State<TranslateUi>) = s.value

/**
 * Each setter writes straight into the holder, which recomposes every composable that reads it.
 */
private fun elapsed(s: MutableLongState) = s.longValue
private fun setElapsed(s: MutableLongState, v: Long) { s.longValue = v }
private fun mode(s: MutableState<Int>) = s.value
private fun setMode(s: MutableState<Int>, v: Int) { s.value = v }
private fun memo(s: MutableState<String?>) = s.value
private fun setMemo(s: MutableState<String?>, v: String?) { s.value = v }
private fun context(s: MutableState<String?>) = s.value
private fun setContext(s: MutableState<String?>, v: String?) { s.value = v }
private fun langOpen(s: MutableState<Boolean>) = s.value
private fun setLangOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun translateOn(s: MutableState<Boolean>) = s.value
private fun setTranslateOn(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun bmAt(s: MutableLongState) = s.longValue
private fun setBmAt(s: MutableLongState, v: Long) { s.longValue = v }

@Composable
private fun memoField(lang: String, input: MutableState<String?>) {
    // 메모는 500자까지만 받는다.
    val set: (String) -> Unit = remember { { v -> input.value = v.take(500) } }
    // Because the handler uses take, pasting 600 characters stores only the first 500 in input.
    Field(
        value = lang,
        onChange = set,
        placeholder = tr("지금 나온 이야기에 붙일 메모", "A memo for what's being said now"),
        minLines = 3,
    )
}

/**
 * Blank or whitespace-only text adds no mark, but the memo is reset to null either way; for
 * example, saving "   " just clears the memo.
 */
private fun saveMemo(text: String, c: AppController, live_s: Long, memo: MutableState<String?>) {
    if (text.isNotBlank()) c.addMark("memo", text, live_s)
    memo.value = null
}

@Composable
private fun contextField(lang: String, input: MutableState<String?>) {
    // The hint and the field are stacked top to bottom with 8 dp between them and aligned to the
    // start edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Hint(
            text = tr(
                "주제, 참석자, 자주 나오는 이름을 적어 두면 녹음이 끝난 뒤 글을 바로잡고 문서를 만들 때 참고합니다.",
                "Note the topic, attendees, and names that come up often. They're used to correct the text and make the document after recording.",
            ),
        )
        // 맥락 메모는 2000자까지만 받는다.
        val set: (String) -> Unit = remember { { v -> input.value = v.take(2000) } }
        // A 2500-character paste keeps only the first 2000 characters.
        Field(
            value = lang,
            onChange = set,
            placeholder = tr("예: 3주차 인적자원관리, 김 교수", "e.g. Week 3 HR Management, Prof. Kim"),
            minLines = 4,
        )
    }
}

// 문서 출력 언어 선택 시트.
@Composable
fun ColumnScope.NoteSheetLanguage(
    c: AppController,
    me: State<Me?>,
    open: MutableState<Boolean>,
) {
    SheetGroup {
        // Each DOC_LANGUAGES entry is split into a code and a display label, giving one row per
        // language. The checked row is the one matching the user's docLanguage, or "ko" when there
        // is no user or no docLanguage. Tapping a row sends its code to the controller and then
        // closes the sheet.
        DOC_LANGUAGES.forEach { (code, label) ->
            SheetRow(
                label = label,
                trailing = {
                    // 현재 문서 언어에 체크 표시
                    if (code == (currentMe(me)?.docLanguage ?: "ko")) {
                        Icon(Ico.Check, size = 18.dp)
                    }
                },
                onClick = {
                    c.setDocLanguage(code)
                    open.value = false
                },
            )
        }
    }
    // The hint is placed outside SheetGroup, so it appears below the grouped rows in the enclosing
    // column with its own padding.
    Hint(
        text = tr(
            "녹음이 끝난 뒤 이 언어로 문서를 씁니다.",
            "The document is written in this language after recording.",
        ),
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
    )
}

/*
 * Builds the body of a bottom sheet for choosing live translation: a scrollable group of language
 * rows, a separate Off row and an explanatory hint. Selection state is read from prefsState, while
 * changes go to AppController.setTranslation and to two caller-owned MutableState values. Both
 * kinds of row reset translateState to false, and only a language pick also sets modeState to 1.
 */

// Sheet content for picking the live translation language: one row per language,
// an "Off" row and a hint below.
@Composable
private fun ColumnScope.translateSheetContent(
    c: AppController,
    prefsState: State<Settings>,
    translateState: MutableState<Boolean>,
    modeState: MutableState<Int>,
) {
    // These are delegated properties, so assigning translate or mode below writes straight into
    // the caller's MutableState objects.
    val prefs by prefsState
    var translate by translateState
    var mode by modeState

    // 번역 언어 — 특수 행, 항목이 많아 시트 안에서 스크롤(SheetGroup 을 넘지 않게 하된,
    // weight 로 남는 세로 공간만 차지하고 그 안에서 스크롤).
    SheetGroup(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // A row is checked only when translation is on and its code equals translateTo, so with
        // translation off no language row shows a check even if translateTo still holds a code.
        TRANSLATE_LANGUAGES.forEach { (code, label) ->
            SheetRow(
                label = label,
                trailing = { if (prefs.translate && prefs.translateTo == code) Icon(Ico.Check, size = 18.dp) },
                onClick = {
                    c.setTranslation(code)
                    translate = false; mode = 1
                },
            )
        }
    }

    // Off passes null to setTranslation and leaves mode untouched, unlike a language pick, which
    // sets it to 1.
    SheetGroup {
        SheetRow(
            tr("끄기", "Off"),
            trailing = { if (!prefs.translate) Icon(Ico.Check, size = 18.dp) },
            onClick = {
                c.setTranslation(null)
                translate = false
            },
        )
    }
    // The hint is a sibling of both groups, so it stays below the scrolling list instead of
    // scrolling with it.
    Hint(tr(
        "말하는 동안 문단이 끝날 때마다 고른 언어로 옮겨 원문 아래에 보입니다. 미리 보기라서 저장하지 않습니다.",
        "Each paragraph is translated into the chosen language as it ends and shown under the original. It's a preview and isn't saved.",
    ), Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
}
