/*
 * Holds the app's UI state as observable state flows and updates it from coroutines that call
 * NotesApi on the main dispatcher. Creating a folder refreshes the lists when it succeeds. Search
 * is debounced, and stale results are dropped by comparing them with the stored query. Opening a
 * recording resets the detail state, and opening a search result polls that state until the
 * transcript arrives.
 */
package com.pelradex

import com.pelradex.api.FolderInfo
import com.pelradex.api.NotesApi
import com.pelradex.api.Recording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppController(
    internal val api: NotesApi,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and runCatching swallows
     * API failures.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val screen = MutableStateFlow<Screen>(Screen.Home)
    val folders = MutableStateFlow<List<FolderInfo>>(emptyList())
    val search = MutableStateFlow(SearchUi())
    val recording = MutableStateFlow(RecordingUi())
    val detail = MutableStateFlow(DetailUi())

    private var searchJob: Job? = null

    fun refreshFolders() {
        scope.launch { runCatching { api.folders() }.onSuccess { folders.value = it } }
        scope.launch { runCatching { api.recordings() }.onSuccess { recent.value = it } }
    }

    fun createFolder(name: String, recordingIds: List<String>) {
        // Names are trimmed and cut to 60 characters; an empty name or an empty recording list
        // sends no request.
        val clean = name.trim().take(60)
        if (clean.isEmpty() || recordingIds.isEmpty()) return
        scope.launch {
            runCatching { api.createFolder(FolderBody(clean, recordingIds)) }
                .onSuccess { refreshFolders() }
        }
    }

    fun setSearchScope(scopeName: String) { search.update { it.copy(scope = scopeName) } }

    fun search(text: String) {
        search.update { it.copy(query = text) }
        // Cancelling the previous job means only the latest keystroke's request runs after the
        // pause.
        searchJob?.cancel()
        val q = text.trim()
        if (q.isEmpty()) { search.update { it.copy(results = emptyList(), loading = false) }; return }
        search.update { it.copy(loading = true) }
        searchJob = scope.launch {
            delay(250) // debounce keystrokes
            val hits = runCatching { api.recordings(q.take(80)) }.getOrDefault(emptyList())
            // Results apply only if the query is unchanged, so typing "ab" then "abc" discards any
            // late "ab" hits.
            if (search.value.query.trim() == q) search.update { it.copy(results = hits, loading = false) }
        }
    }

    // Opens the recording, then polls until its transcript is loaded and
    // highlights the last segment starting at or before the snippet time.
    fun openSearchResult(r: Recording) {
        open(r.id)
        val ms = r.snippetMs ?: return
        scope.launch {
            // Up to 40 checks 150 ms apart, about 6 seconds, then it gives up silently; a snippet
            // before every segment highlights nothing.
            repeat(40) {
                val segs = detail.value.transcript?.segments
                if (segs != null && detail.value.recording?.id == r.id) {
                    val pick = segs.lastOrNull { it.startMs <= ms } ?: return@launch
                    detail.update { it.copy(tab = 1, mode = 1, highlightIdx = pick.idx) }
                    return@launch
                }
                delay(150)
            }
        }
    }

    fun open(recordingId: String) {
        // Resetting first stops the previous recording's tab, mode and highlight from carrying
        // over.
        detail.value = DetailUi()
        go(Screen.Detail(recordingId))
        loadDetail(recordingId)
    }
    fun setTab(tab: Int) = detail.update { it.copy(tab = tab) }
    fun setOriginalMode(mode: Int) = detail.update { it.copy(mode = mode) }

    fun clearFocus() = detail.update { it.copy(highlightIdx = null) }
    /**
     * Null unless the current screen is a detail screen.
     */
    internal fun currentId(): String? = (screen.value as? Screen.Detail)?.recordingId

}
