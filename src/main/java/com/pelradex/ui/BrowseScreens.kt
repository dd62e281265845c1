/*
 * Compose screens for browsing notes by folder and searching them, all driven by an AppController.
 * The screens collect its state flows (folders, home, recent, search) into the UI and send every
 * user action to its methods: back, showFolder, openSearch, search, setSearchScope, open, openSearchResult
 * and createFolder. FoldersScreen lists an All notes entry plus each folder, and it can open
 * NewFolderDialog, which builds a folder from a name and the recent recordings the user picks.
 * SearchScreen passes each keystroke to the controller and shows folder matches, computed here,
 * next to the note results the controller supplies. Both screens reuse NavRow, SearchRow and
 * SmallHead as their row pieces.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelradex.AppController
import com.pelradex.plural
import com.pelradex.tr
import com.pelradex.api.Recording
import com.pelradex.note.NoteTime

/**
 * Lists the folder destinations. The highlighted row follows home.folder, where null means the
 * unfiltered All notes view, so each row only calls showFolder with its folder name or with null.
 */
@Composable
fun FoldersScreen(c: AppController) {
    val folders by c.folders.collectAsState()
    val home by c.home.collectAsState()
    // Local UI state that shows the dialog placed after the Column, so the dialog overlays the
    // list; the dialog's onClose sets it back to false.
    var making by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(
            left = { IconBtn(Ico.Back, tr("뒤로", "Back")) { c.back() } },
            right = {
                IconBtn(Ico.Plus, tr("새 폴더", "New folder")) { making = true }
                IconBtn(Ico.Search, tr("찾기", "Search")) { c.openSearch() }
            }
        )
        LazyColumn(Modifier.fillMaxSize()) {
            item { Spacer(Modifier.height(6.dp)) }
            item {
                // All notes is always present, even when there are no folders, and it is selected
                // whenever no folder filter is active.
                NavRow(
                    Ico.Lines, tr("모든 노트", "All notes"),
                    selected = home.folder == null,
                    onClick = { c.showFolder(null) }
                )
            }
            item { Spacer(Modifier.height(6.dp)) }
            // The empty message appears below All notes; the items call that follows then adds no
            // rows.
            if (folders.isEmpty()) {
                item {
                    Text(
                        tr("폴더가 아직 없어요.", "No folders yet."),
                        Modifier.padding(22.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // Folder names serve as the lazy item keys, so names must be unique within this list.
            items(folders, key = { it.name }) { f ->
                NavRow(
                    Ico.Lines, f.name,
                    selected = home.folder == f.name,
                    onClick = { c.showFolder(f.name) }
                )
            }
        }
    }
    if (making) NewFolderDialog(c) { making = false }
}

/**
 * One tappable row with an icon, a single-line title and an optional trailing label. Being
 * selected changes both the background (surfaceContainerLow instead of background) and the title
 * weight (Bold instead of Medium). The outer padding sits before clip, leaving a margin outside
 * the rounded shape. Clip comes before background and clickable, so the highlight and the ripple
 * follow the corners. The inner padding after clickable insets the content while the whole row
 * stays tappable.
 */
@Composable
private fun NavRow(
    ico: Ico, title: String, trailing: String? = null, selected: Boolean = false, onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) cs.surfaceContainerLow else cs.background)
            .clickable(onClick = onClick)
            .heightIn(min = 52.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(ico, size = 20.dp, color = cs.onSurfaceVariant)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the title all remaining width, so a long title is ellipsized instead of
        // pushing the trailing label off the row.
        Text(
            title, Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
        if (trailing != null) {
            Text(trailing, color = cs.outline, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Gathers a folder name, cut to 60 characters as the user types, plus a set of recent recordings,
 * and hands both to createFolder.
 */
@Composable
private fun NewFolderDialog(c: AppController, onClose: () -> Unit) {
    val recent by c.recent.collectAsState()
    var name by remember { mutableStateOf("") }
    // A snapshot state list, so adding or removing a recording triggers recomposition.
    val picked = remember { mutableStateListOf<Recording>() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("새 폴더", "New folder")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Field(name, { name = it.take(60) }, tr("폴더 이름", "Folder name"))
                Hint(
                    tr(
                        "넣을 노트를 고르세요. 노트가 하나라도 있어야 폴더가 생깁니다.",
                        "Pick notes to add. A folder needs at least one note."
                    )
                )
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    items(recent, key = { it.id }) { r ->
                        val isPicked = r in picked
                        // A picked note shows a checked ring beside it, named for screen readers.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (isPicked) Ico.CheckCircle else Ico.Circle, if (isPicked) tr("선택됨", "Picked") else null, 20.dp,
                                color = if (isPicked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                            Box(Modifier.weight(1f)) { SearchRow(r, onClick = { if (isPicked) picked.remove(r) else picked.add(r) }) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { c.createFolder(name, picked.map { it.id }); onClose() },
                enabled = name.isNotBlank() && picked.isNotEmpty()
            ) { Text(tr("만들기", "Create")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("취소", "Cancel")) } }
    )
}

/**
 * Search UI whose query and scope live in the controller's search state. Scope is one of "all",
 * "notes" or "folders", mapped to the pill tab index by position.
 */
@Composable
fun SearchScreen(c: AppController) {
    val s by c.search.collectAsState()
    val recent by c.recent.collectAsState()
    val folders by c.folders.collectAsState()
    val focus = remember { FocusRequester() }
    // Runs once, on first composition, to focus the field. runCatching absorbs the failure
    // requestFocus raises if the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val q = s.query.trim()
    // Folder matches are filtered here with a case-insensitive substring test on the trimmed
    // query; for example, "wo" matches "Work". Note matches come only from s.results.
    val folderHits = if (q.isEmpty()) emptyList() else folders.filter { it.name.contains(q, ignoreCase = true) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding()
                .padding(start = 6.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconBtn(Ico.Back, tr("뒤로", "Back")) { c.back() }
            Field(
                s.query, { c.search(it) },
                placeholder = tr("노트 제목, 내용, 폴더 이름으로 찾기", "Search titles, content, folders"),
                icon = Ico.Search,
                imeAction = ImeAction.Search,
                modifier = Modifier.weight(1f), focus = focus
            )
        }
        // Scope: what the search looks into.
        PillTabs(
            items = listOf(tr("전체", "All"), tr("노트", "Notes"), tr("폴더", "Folders")),
            active = listOf("all", "notes", "folders").indexOf(s.scope),
            onSelect = { c.setSearchScope(listOf("all", "notes", "folders")[it]) },
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
        )
        // Every section shares this LazyColumn. The prefixes "f-", "r-" and "n-" keep folder keys
        // and recording keys distinct, even when a folder name equals a recording id.
        LazyColumn(Modifier.fillMaxSize()) {
            if (q.isEmpty()) {
                // Empty query: all folders in folder scope, otherwise the recent notes.
                when (s.scope) {
                    "folders" -> {
                        item { Spacer(Modifier.height(6.dp)) }
                        items(folders, key = { "f-" + it.name }) { f ->
                            NavRow(Ico.Lines, f.name, null) { c.showFolder(f.name) }
                        }
                    }
                    else -> {
                        item { Spacer(Modifier.height(6.dp)) }
                        // With no query, the notes and all scopes show at most the 15 most recent
                        // recordings.
                        items(recent.take(15), key = { "r-" + it.id }) { r ->
                            SearchRow(r) { c.open(r.id) }
                        }
                    }
                }
            } else {
                // Folder hits appear in the all and folders scopes, but only when at least one
                // folder name matches.
                if (s.scope != "notes" && folderHits.isNotEmpty()) {
                    item { Spacer(Modifier.height(6.dp)) }
                    items(folderHits, key = { "f-" + it.name }) { f ->
                        NavRow(Ico.Lines, f.name, null) { c.showFolder(f.name) }
                    }
                }
                // Notes appear in the all and notes scopes. The header reads Searching… while
                // s.searching is true and otherwise gives the count; for example, 3 results gives
                // "노트 3개", or plural(3, "note") in English.
                if (s.scope != "folders") {
                    item {
                        SmallHead(
                            if (s.searching) tr("찾는 중…", "Searching…")
                            else tr("노트 ${s.results.size}개", plural(s.results.size, "note"))
                        )
                    }
                    items(s.results, key = { "n-" + it.id }) { r ->
                        // Opens the note at the segment the match came from.
                        SearchRow(r) { c.openSearchResult(r) }
                    }
                }
                // When the search has finished with no notes and no folders, only a spacer is
                // added under the header.
                if (!s.searching && s.results.isEmpty() && folderHits.isEmpty()) {
                    item { Spacer(Modifier.height(6.dp)) }
                }
            }
        }
    }
}

/** A small grey heading above a group of rows (also used by Home and Settings). */
@Composable
fun SmallHead(text: String) {
    Text(
        text, Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium
    )
}

/** "Date · length" line for a recording. */
private fun dayAndLength(r: Recording): String =
    listOf(NoteTime.local(r.startedAt)?.let { d -> NoteTime.dayText(d.date) } ?: "",
        NoteTime.length(r.durationMs)).filter { it.isNotEmpty() }.joinToString(" · ")

/**
 * A note row with a "date · length" subtitle. The wrapping Column is clickable with the same
 * onClick, so the snippet area also opens the recording.
 */
@Composable
private fun SearchRow(r: Recording, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        NoteRow(r, dayAndLength(r), onClick)
        // Matching snippet, shown when the recording has a non-blank one.
        val snip = r.snippet?.takeIf { it.isNotBlank() }
        if (snip != null) {
            Text(
                snip,
                Modifier.padding(start = 20.dp, end = 20.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis, maxLines = 2
            )
        }
        // The divider sits inside the clickable Column, so every row, with or without a snippet,
        // ends with its own separator.
        HorizontalDivider(Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.outlineVariant)
    }
}
