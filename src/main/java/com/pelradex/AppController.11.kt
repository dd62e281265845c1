package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.NotesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 네트워크 호출을 맡고, 그 결과를 화면들이 구독하는 StateFlow 에 발행한다.
 */
class AppController {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * means the StateFlow writes happen on the main thread.
     */
    private val scope = CoroutineScope(kotlinx.coroutines.SupervisorJob() + Dispatchers.Main)
    internal val api: NotesApi = app.api

    // ── 상태 ───────────────────────────────────────────────────────────
    val recording = MutableStateFlow(RecordingUi())
    val detail = MutableStateFlow(DetailUi())
    val message = MutableStateFlow<String?>(null)

    /**
     * When quiet is true, a failure changes nothing: no message is shown and the loading flag is
     * not reset.
     */
    internal fun loadDetail(id: String, quiet: Boolean) {
        scope.launch {
            try {
                val rec = api.recording(id)
                var d = detail.value.copy(recording = rec, loading = false)
                if (rec.transcriptReady) {
                    val ui = d
                    // If fetching the transcript fails, the transcript already held in the detail
                    // state is kept.
                    val transcript = runCatching { api.transcript(id) }.getOrNull() ?: d.transcript
                    d = ui.copy(transcript = transcript)
                }
                if (rec.status == "ready") {
                    val ui = d
                    val document = api.document(id)
                    val todos = api.todos(id)
                    d = ui.copy(document = document, todos = todos)
                    // Templates are fetched only while the list is empty, and only those matching
                    // the recording's kind are kept. A failed fetch yields an empty list.
                    if (d.templates.isEmpty()) {
                        val base = d
                        val templates = runCatching { api.templates() }.getOrDefault(emptyList())
                            .filter { it.kind == rec.kind }
                        d = base.copy(templates = templates)
                    }
                }
                // Topics already in the state take precedence over the stored ones.
                val topics = d.topics ?: topicStore.load(id)
                // 그 사이 다른 기록으로 이동했으면 반영하지 않는다.
                if ((screen.value as? Screen.Detail)?.recordingId == id) {
                    // 새로 받은 데이터에 화면 쪽 상태(탭, 질문, 실행취소 등)는 현재 값을 유지한다.
                    detail.update { cur ->
                        d.copy(
                            tab = cur.tab,
                            originalMode = cur.originalMode,
                            topics = cur.topics ?: topics,
                            topicsWorking = cur.topicsWorking,
                            focusSegment = cur.focusSegment,
                            asks = cur.asks,
                            asking = cur.asking,
                            undoable = cur.undoable,
                        )
                    }
                }
            } catch (e: Exception) {
                if (!quiet) {
                    message.value = (e as? ApiException)?.message
                        ?: tr("기록을 불러오지 못했습니다. 연결을 확인해 주세요.",
                            "Couldn't load the note. Check your connection.")
                    detail.update { it.copy(loading = false) }
                }
            }
        }
    }

    /** 현재 기록에 편집 요청을 보낸다. block 은 기록 id 를 받아 결과 요약을 돌려준다. */
    internal fun edit(block: suspend (String) -> String) {
        // Without a current id, no request is sent.
        val id = currentId() ?: return
        scope.launch {
            try {
                message.value = block(id)
                // This reload is quiet, so a load error cannot replace the summary that was just
                // shown.
                loadDetail(id, quiet = true)
            } catch (e: ApiException) {
                message.value = e.message
            }
        }
    }

    /**
     * Routing through edit shows the server's summary and refreshes the detail afterwards.
     */
    fun confirmItem(itemId: String) {
        edit { api.confirmItem(it, itemId).summary }
    }

    fun editItem(itemId: String, text: String) {
        edit { api.editItem(it, itemId, text).summary }
    }
}
