package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.NotesApi
import com.pelradex.api.Todo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppController(
    private val scope: CoroutineScope,
    internal val api: NotesApi,
    val recording: MutableStateFlow<RecordingUi>,
    val detail: MutableStateFlow<DetailUi>,
    val message: MutableStateFlow<String?>,
) {
    fun deleteItem(itemId: String) {
        edit { cur -> api.deleteItem(cur, itemId).summary }
    }

    fun renameSpeaker(speakerId: String, name: String) {
        edit { cur -> api.renameSpeaker(cur, speakerId, name).summary }
    }

    fun toggleTodo(todo: Todo) {
        edit { _ ->
            val to = if (todo.status == "done") "open" else "done"
            api.setTodoStatus(todo.id, to).summary
        }
    }

    fun undo() { edit { cur -> api.undo(cur); null } }
    fun dismissUndo() { detail.update { it.copy(undo = null) } }

    fun retry() { edit { cur -> api.retry(cur); null } }

    fun changeTemplate(templateId: String) {
        edit { cur -> api.regenerate(cur, templateId); null }
    }

    // 문서 다시 만들기: 문서 언어를 먼저 저장한 뒤 선택 양식으로 재생성.
    fun remakeDocument(templateId: String, language: String) {
        // changeTemplate is the callback, so regeneration starts only after the language has been
        // saved.
        setDocLanguage(language) { changeTemplate(templateId) }
    }

    /** 녹음 필드를 패치해 응답으로 상세를 갱신한다.
     *  target을 넘기면 그 녹음을, 아니면 현재 상세를 대상으로 한다. after는 성공 후 실행.
     *  응답의 화자 대신 기존 화자를 보존한다. */
    private fun patch(
        fields: Map<String, String?>,
        done: String? = null,
        target: String? = null,
        after: () -> Unit = {},
    ) {
        // With no target and no current recording, nothing is sent.
        val id = target ?: currentId() ?: return
        scope.launch {
            runCatching { api.patchRecording(id, fields) }
                .onSuccess { rec ->
                    if (currentId() == id) {
                        // 기존 화자를 보존한다(없을 때만 응답의 화자를 쓴다).
                        detail.update { d ->
                            val keepSpeakers = d.recording?.speakers ?: rec.speakers
                            d.copy(recording = rec.copy(speakers = keepSpeakers))
                        }
                    }
                    done?.let { toast.value = it }
                    after()
                }
                .onFailure { message.value = (it as? ApiException)?.message ?: tr("저장하지 못했습니다. 연결을 확인해 주세요.", "Couldn't save. Check your connection.") }
        }
    }

    /** 제목 변경(빈 값·변경 없음은 무시). */
    fun rename(title: String) {
        // Trimmed and capped at 120 characters, so "  Plan  " is saved as "Plan".
        val t = title.trim().take(120)
        if (t.isEmpty() || t == detail.value.recording?.title) return
        patch(mapOf("title" to t))
    }

    /** 메모 저장. 현재 녹음의 메모와 같으면 패치하지 않는다. 토스트 없이 저장한다. */
    fun saveMemo(recordingId: String, text: String) {
        // A null memo counts as "", so empty text over no memo sends nothing; this skip applies
        // only to the recording on screen.
        if (detail.value.recording?.let { it.id == recordingId && text == (it.memo ?: "") } == true) return
        // Blank text is sent as null, which clears the memo.
        patch(mapOf("memo" to text.take(20000).ifBlank { null }), target = recordingId)
    }

    /** 분석 컨텍스트 저장. 바뀌지 않았으면 아무 것도 안 한다. */
    fun saveContext(text: String) {
        val t = text.trim().take(2000)
        val current = detail.value.recording?.context ?: ""
        // Compared after trimming, so edits that only add whitespace are not saved.
        if (t == current) return
        // 저장만 한다. 맥락은 문서를 다시 만들 때 참고된다.
        patch(
            mapOf("context" to t.ifBlank { null }),
            done = tr("맥락을 저장했습니다. 문서를 다시 만들 때 참고합니다.", "Context saved. It's used when the document is remade."),
        )
    }

}
