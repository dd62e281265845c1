/*
 * The home screen: the new-note card (live / record / import, the kind, the context and start),
 * the way back to a running recording, the recordings on this device still waiting or uploading,
 * and the account's notes from the server under day labels with their kind, length and processing
 * state. The top bar leads to search, folders and settings; with a folder chosen it shows the
 * folder's name and back clears it. Pull-to-refresh syncs and reloads the list; an unreachable
 * server shows the offline notice over the last list. It reads the controller's home, local,
 * newNote and recording flows and writes back only through controller methods.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelradex.AppController
import com.pelradex.NewNoteUi
import com.pelradex.api.Recording
import com.pelradex.note.DayLabel
import com.pelradex.note.NoteTime
import com.pelradex.rec.LocalRecording
import com.pelradex.tr

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(c: AppController) {
    val home by c.home.collectAsState()
    val local by c.local.collectAsState()
    val newNote by c.newNote.collectAsState()
    val recording by c.recording.collectAsState()
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    // Pull-to-refresh syncs, then waits for the list to reload; a second pull while one runs is
    // ignored.
    val refresh: () -> Unit = {
        if (!refreshing) scope.launch {
            refreshing = true
            try { c.pullRefresh() } finally { refreshing = false }
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(
            left = {
                // With a folder chosen, back leads to all notes (as the system back does).
                if (home.folder != null) IconBtn(Ico.Back, tr("모든 노트", "All notes")) { c.back() }
                else BrandRow(Modifier.padding(start = 10.dp))
            },
            title = home.folder,
            right = {
                IconBtn(Ico.Search, tr("찾기", "Search")) { c.openSearch() }
                IconBtn(Ico.Folder, tr("폴더", "Folders")) { c.openFolders() }
                IconBtn(Ico.Menu, tr("설정", "Settings")) { c.openSettings() }
            },
        )
        // The list stays as it was; only this notice tells that it may be old.
        if (home.offline) {
            Banner(tr("서버에 연결할 수 없습니다. 마지막으로 받은 목록입니다.", "Can't reach the server. This is the last list received."))
        }
        recording?.let { r ->
            // The running recording: a tap returns to its screen.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(14.dp)).background(RecordRed.copy(alpha = 0.12f))
                    .clickable(role = Role.Button) { c.openRecording() }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(RecordRed))
                Spacer(Modifier.width(10.dp))
                Text(
                    tr("녹음 중인 ${kindText(r.kind)} 노트로 돌아가기", "Back to the ${kindText(r.kind).lowercase()} note being recorded"),
                    color = RecordRed, style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = refresh, modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // No new note while one is being recorded; the row above leads back to it.
                if (recording == null) item(key = "card") { NewNoteCard(c, newNote) }
                item(key = "head") { SmallHead(tr("노트", "Notes")) }
                // Recordings still on this device: the running one, or ones waiting to upload.
                if (local.isNotEmpty()) {
                    item(key = "local") { SmallHead(tr("이 기기에 있는 녹음", "On this device")) }
                    items(local, key = { "l-" + it.clientId }) { l ->
                        val active = l.clientId == recording?.clientId
                        val server = l.serverId
                        LocalRow(
                            l, active,
                            when {
                                active -> { { c.openRecording() } }
                                server != null -> { { c.open(server) } }
                                else -> null
                            },
                        )
                    }
                }
                // Server notes, newest first, under a label for each day.
                val today = NoteTime.today()
                val byDay = home.remote.sortedByDescending { it.startedAt.orEmpty() }
                    .groupBy { NoteTime.local(it.startedAt)?.date }
                byDay.forEach { (date, list) ->
                    item(key = "d-$date") {
                        SmallHead(date?.let { DayLabel.text(it, today) } ?: tr("날짜 없음", "No date"))
                    }
                    items(list, key = { "n-" + it.id }) { r -> NoteRow(r, noteSub(r)) { c.open(r.id) } }
                }
                if (home.loaded && home.remote.isEmpty() && local.isEmpty()) {
                    item(key = "empty") {
                        Hint(
                            if (home.folder != null) tr("이 폴더에 노트가 없습니다.", "No notes in this folder.")
                            else tr("아직 노트가 없습니다. 위에서 새 노트를 시작하세요.", "No notes yet. Start a new note above."),
                            Modifier.fillMaxWidth().padding(32.dp), center = true,
                        )
                    }
                }
            }
        }
    }
}

/** The new-note card; every change goes straight to the controller's newNote state. */
@Composable
private fun NewNoteCard(c: AppController, n: NewNoteUi) {
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(20.dp)).background(cs.surfaceContainerLow).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("새 노트", "New note"), style = MaterialTheme.typography.titleMedium)
        // Tab 0 records with live text, tab 1 records only, tab 2 imports a file.
        PillTabs(
            listOf(tr("실시간", "Live"), tr("녹음만", "Record"), tr("가져오기", "Import")),
            n.tab, fill = true, onSelect = c::setNewNoteTab,
        )
        PillTabs(
            listOf(kindText("lecture"), kindText("meeting")),
            if (n.kind == "meeting") 1 else 0, small = true,
        ) { c.setNewNoteKind(if (it == 1) "meeting" else "lecture") }
        Field(
            n.context, c::setNewNoteContext,
            tr("맥락(선택): 주제, 참석자, 자주 나오는 이름", "Context (optional): topic, attendees, names"),
            singleLine = false, maxLines = 4,
        )
        Hint(
            when (n.tab) {
                0 -> tr("말하는 동안 글이 바로 나오고, 끝나면 문서가 됩니다.", "Text appears as you speak, and a document is made when you finish.")
                1 -> tr("실시간 글 없이 녹음하고, 끝나면 문서로 만듭니다.", "Records without live text and makes a document when you finish.")
                else -> tr("기기에 있는 음성 파일을 노트로 만듭니다.", "Turns an audio file on this device into a note.")
            },
        )
        BigButton(
            when (n.tab) {
                0 -> tr("실시간 녹음 시작", "Start live recording")
                1 -> tr("녹음 시작", "Start recording")
                else -> tr("파일 고르기", "Choose a file")
            },
            busy = n.importing,
        ) { c.startFromCard() }
    }
}

/** A recording on this device; [onClick] is null when there is nothing to open yet. */
@Composable
private fun LocalRow(l: LocalRecording, active: Boolean, onClick: (() -> Unit)?) {
    val state = when {
        active -> tr("녹음 중", "Recording")
        l.lastError != null -> l.lastError
        l.chunks.isEmpty() -> tr("기다리는 중", "Waiting")
        else -> tr("올리는 중 · 조각 ${l.chunks.size}개 중 ${l.storedCount}개", "Uploading · ${l.storedCount}/${l.chunks.size} chunks")
    }
    Column(
        Modifier.fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            l.title ?: tr("새 ${kindText(l.kind)} 노트", "New ${kindText(l.kind).lowercase()} note"),
            style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Hint(listOf(kindText(l.kind), NoteTime.length(l.durationMs), state).filter { it.isNotEmpty() }.joinToString(" · "))
    }
}

/** "Kind · length · time · state" line of a server note; a ready note shows no state. */
private fun noteSub(r: Recording): String {
    val state = when {
        r.status == "ready" -> ""
        r.status == "failed" -> tr("만들지 못함", "Failed")
        else -> when (r.progress) {
            "uploading" -> tr("올리는 중", "Uploading")
            "transcribing" -> tr("전사 중", "Transcribing")
            "organizing" -> tr("정리 중", "Organizing")
            else -> tr("기다리는 중", "Waiting")
        }
    }
    return listOf(
        kindText(r.kind), NoteTime.length(r.durationMs),
        NoteTime.local(r.startedAt)?.let { NoteTime.hourMinute(it) } ?: "", state,
    ).filter { it.isNotEmpty() }.joinToString(" · ")
}
