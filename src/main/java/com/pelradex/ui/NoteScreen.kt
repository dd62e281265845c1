/*
 * The note screen. Until the note is ready it shows its progress (or Retry when it failed); then
 * the title (a tap renames it), the undo notice after an edit, and three tabs: the document, the
 * original (topic summaries or the script, with the highlighted segment) and the memo. The player
 * bar plays the note's audio once the server has it. The top bar opens the Ask, Share and More
 * sheets and copies the tab's text; the sheet on show is local state, drawn over the screen. It
 * reads the detail and player flows and writes back only through controller methods.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.PlayerUi
import com.pelradex.api.Recording
import com.pelradex.note.NoteTime
import com.pelradex.note.ScriptRules
import com.pelradex.tr

@Composable
fun NoteScreen(c: AppController, id: String) {
    val d by c.detail.collectAsState()
    val player by c.player.collectAsState()
    // The sheet on show, null for none; the More sheet may switch it to another kind.
    var sheet by remember { mutableStateOf<NoteSheetKind?>(null) }
    // Non-null while the rename dialog is open: the title being typed.
    var renaming by remember { mutableStateOf<String?>(null) }
    // Detail state of another note (before this one has loaded) is not shown.
    val rec = d.recording?.takeIf { it.id == id }
    // Until ready, the progress shows, unless the transcript exists and its tab was asked for
    // ("View source first").
    val progress = rec != null && rec.status != "ready" && !(d.tab == 1 && rec.transcriptReady)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                left = { IconBtn(Ico.Back, tr("뒤로", "Back")) { c.back() } },
                right = {
                    if (rec != null) {
                        IconBtn(Ico.Spark, tr("AI에게 묻기", "Ask AI")) { sheet = NoteSheetKind.Ask }
                        IconBtn(Ico.Copy, tr("이 탭 복사", "Copy this tab")) { c.copyTab() }
                        IconBtn(Ico.Share, tr("공유", "Share")) { sheet = NoteSheetKind.Share }
                        IconBtn(Ico.More, tr("더보기", "More")) { sheet = NoteSheetKind.More }
                    }
                },
            )
            when {
                rec == null -> Loading()
                progress -> ProgressView(rec, onRetry = c::retry, onTranscript = { c.setTab(1) })
                else -> {
                    NoteBody(c, d, rec, Modifier.weight(1f),
                        onTitle = { renaming = rec.title.orEmpty() },
                        onTemplate = { sheet = NoteSheetKind.Template })
                    // The audio is there once the note is ready or its transcript is.
                    if (rec.status == "ready" || rec.transcriptReady) PlayerBar(c, player, rec.id)
                }
            }
        }
        sheet?.let { k -> NoteSheets(k, d, c, onOpen = { sheet = it }, onClose = { sheet = null }) }
    }
    // An empty or unchanged title sends nothing (rename checks).
    renaming?.let { text ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(tr("제목 바꾸기", "Rename")) },
            text = { Field(text, { renaming = it }, tr("제목", "Title")) },
            confirmButton = { TextButton(onClick = { c.rename(text); renaming = null }) { Text(tr("저장", "Save")) } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(tr("취소", "Cancel")) } },
        )
    }
}

/** The ready note: title, time line, undo notice, tabs and the tab's content. */
@Composable
private fun NoteBody(c: AppController, d: DetailUi, rec: Recording, modifier: Modifier, onTitle: () -> Unit, onTemplate: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Column(modifier.fillMaxWidth()) {
        Text(
            rec.title?.takeIf { it.isNotBlank() } ?: tr("제목 없음", "Untitled"),
            Modifier.fillMaxWidth().clickable(onClickLabel = tr("제목 바꾸기", "Rename"), onClick = onTitle)
                .padding(horizontal = 20.dp, vertical = 4.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        Hint(
            listOf(whenText(rec.startedAt), durationText(rec.durationMs), kindText(rec.kind))
                .filter { it.isNotEmpty() }.joinToString(" · "),
            Modifier.padding(horizontal = 20.dp),
        )
        // The server's summary of the last edit, with Undo; the close button only hides it.
        d.undoable?.let { summary ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainerLow)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(summary, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { c.undo() }) { Text(tr("되돌리기", "Undo")) }
                IconBtn(Ico.Close, tr("알림 닫기", "Dismiss")) { c.dismissUndo() }
            }
        }
        PillTabs(
            listOf(tr("문서", "Document"), tr("원본", "Original"), tr("메모", "Memo")),
            d.tab, fill = true, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            onSelect = c::setTab,
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (d.tab) {
                0 -> {
                    val doc = d.document
                    if (doc == null) Hint(tr("아직 문서가 없습니다.", "No document yet."), Modifier.padding(20.dp))
                    else DocumentView(doc, c, rec.startedAt.orEmpty()) {
                        Row(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                            SmallButton(tr("양식 바꾸기", "Change template"), onClick = onTemplate)
                        }
                    }
                }
                1 -> OriginalTab(c, d, rec)
                else -> MemoTab(c, rec)
            }
        }
    }
}

/** Topic summaries (mode 0) or the script (mode 1). */
@Composable
private fun OriginalTab(c: AppController, d: DetailUi, rec: Recording) {
    Column(Modifier.fillMaxSize()) {
        PillTabs(
            listOf(tr("주제 요약", "Topics"), tr("스크립트", "Transcript")), d.originalMode, small = true,
            modifier = Modifier.padding(horizontal = 16.dp), onSelect = c::setOriginalMode,
        )
        if (d.originalMode == 0) TopicsView(c, d, rec) else ScriptView(c, d, rec)
    }
}

/** The topics made from the transcript (or kept from the live session); a tap plays from there. */
@Composable
private fun TopicsView(c: AppController, d: DetailUi, rec: Recording) {
    val cs = MaterialTheme.colorScheme
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
        items(d.topics?.topics.orEmpty(), key = { it.id }) { t ->
            Column(
                Modifier.fillMaxWidth().clickable(onClickLabel = tr("여기부터 듣기", "Play from here")) { c.play(t.startMs) }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(NoteTime.wall(rec.startedAt, t.startMs), color = cs.outline, style = MaterialTheme.typography.labelSmall)
                Text(t.title, style = MaterialTheme.typography.titleSmall)
                t.bullets.forEach {
                    Row {
                        Text("•", Modifier.width(16.dp), color = cs.onSurfaceVariant)
                        Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        item(key = "make") {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when {
                    d.topicsWorking -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Hint(tr("주제별로 요약하는 중…", "Summarizing by topic…"))
                    }
                    d.topics == null -> {
                        Hint(tr("전사를 주제별로 나눠 요약합니다.", "Splits the transcript into topics and summarizes each."))
                        BigButton(tr("주제 요약 만들기", "Make topic summaries"), enabled = d.transcript != null) { c.makeTopics() }
                    }
                }
            }
        }
    }
}

/** The script as paragraphs with times and speakers; the focused segment's paragraph is marked. */
@Composable
private fun ScriptView(c: AppController, d: DetailUi, rec: Recording) {
    val t = d.transcript
    if (t == null) {
        Hint(tr("전사가 아직 없습니다.", "No transcript yet."), Modifier.padding(20.dp))
        return
    }
    val cs = MaterialTheme.colorScheme
    val paras = remember(t) { ScriptRules.paragraphs(t.segments) }
    val names = t.speakers.associateBy { it.id }
    // Speaker names are shown only when there is more than one speaker.
    val multi = t.speakers.size > 1
    // The marked paragraph is the last one starting at or before the focused segment.
    val hi = d.focusSegment?.let { f -> paras.indexOfLast { it.firstIdx <= f } }?.takeIf { it >= 0 }
    val listState = rememberLazyListState()
    LaunchedEffect(hi) { if (hi != null) listState.scrollToItem(hi) }
    // Leaving the script (another tab or mode, or another screen) is done with the highlight.
    DisposableEffect(Unit) { onDispose { c.clearFocus() } }
    val mark = warnSoft()
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
        itemsIndexed(paras, key = { _, p -> p.firstIdx }) { i, p ->
            Column(
                Modifier.fillMaxWidth().background(if (i == hi) mark else Color.Transparent)
                    .clickable(onClickLabel = tr("여기부터 듣기", "Play from here")) { c.play(p.startMs) }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
            ) {
                val who = if (multi) p.speakerId?.let { names[it]?.name }?.let { " · $it" } ?: "" else ""
                Text(NoteTime.wall(rec.startedAt, p.startMs) + who, color = cs.outline, style = MaterialTheme.typography.labelSmall)
                Text(p.text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** The memo; unchanged text sends nothing and blank text clears it (saveMemo). */
@Composable
private fun MemoTab(c: AppController, rec: Recording) {
    var memo by remember(rec.id, rec.memo) { mutableStateOf(rec.memo.orEmpty()) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Field(memo, { memo = it }, tr("이 노트에 대한 메모", "A memo on this note"), minLines = 6)
        BigButton(tr("메모 저장", "Save memo"), enabled = memo != rec.memo.orEmpty()) { c.saveMemo(rec.id, memo) }
    }
}

/** Play or pause, the position slider and the times; another note's player shows as stopped. */
@Composable
private fun PlayerBar(c: AppController, p: PlayerUi, id: String) {
    val mine = p.recordingId == id
    val pos = if (mine) p.positionMs else 0L
    val dur = if (mine) p.durationMs else 0L
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow)
            .navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mine && p.loading) {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
        } else {
            val playing = mine && p.playing
            IconBtn(if (playing) Ico.Pause else Ico.Play, if (playing) tr("일시정지", "Pause") else tr("재생", "Play")) { c.togglePlay() }
        }
        Slider(
            value = pos.coerceIn(0L, dur).toFloat(),
            onValueChange = { c.seekPlayer(it.toLong()) },
            valueRange = 0f..dur.coerceAtLeast(1L).toFloat(),
            enabled = mine && dur > 0,
            modifier = Modifier.weight(1f).semantics { contentDescription = tr("재생 위치", "Playback position") },
        )
        Spacer(Modifier.width(8.dp))
        Text("${clock(pos)} / ${clock(dur)}", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.width(8.dp))
    }
}
