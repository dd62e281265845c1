/*
 * Runs the actions on the open note (filing it in a folder, deleting it, building topic summaries,
 * asking questions, jumping to evidence) and publishes the results into the `detail` and `message`
 * state flows. Each action reads the current note id before launching on a main-thread scope.
 * Questions carry an increasing sequence number, so each answer fills only its own pending entry.
 */
package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.Evidence
import com.pelradex.api.NotesApi
import com.pelradex.note.TopicRules
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.min

class AppController(
    internal val api: NotesApi,
    private val player: AudioPlayer,
    internal val topicStore: TopicStore,
    private val recorder: AudioRecorder,
) {
    private val scope = MainScope()

    val detail = MutableStateFlow(DetailUi())
    val message = MutableStateFlow<String?>(null)
    private var askSeq = 0

    /**
     * The folder name is trimmed and cut to 60 characters, and an empty result becomes null. So "
     * " sends null and takes the note out of its folder.
     */
    fun moveToFolder(name: String?) = patch(mapOf("folder" to name?.trim()?.take(60)?.ifEmpty { null }),
        if (name.isNullOrBlank()) tr("폴더에서 뺐습니다.", "Removed from folder.")
        else tr("'${name.trim().take(60)}' 폴더에 넣었습니다.", "Moved to folder '${name.trim().take(60)}'.")) { refreshFolders() }

    fun deleteNote() {
        val id = currentId() ?: return
        scope.launch {
            runCatching { api.deleteRecording(id) }
                .onSuccess {
                    topicStore.remove(id)
                    // Navigates back only if the deleted note is still the one on screen.
                    if (currentId() == id) back()
                    toast.value = tr("노트를 지웠습니다.", "Note deleted.")
                    refreshHome()
                    refreshFolders()
                }
                .onFailure { message.value = (it as? ApiException)?.message ?: tr("지우지 못했습니다. 연결을 확인해 주세요.", "Couldn't delete. Check your connection.") }
        }
    }

    fun makeTopics() {
        val id = currentId() ?: return
        val d = detail.value
        val segs = d.transcript?.segments ?: return
        // `topicsWorking` is set before launching, so a second tap is ignored while one run is
        // pending.
        if (d.topicsWorking) return
        val blocks = TopicRules.blocks(segs)
        if (blocks.isEmpty()) {
            message.value = tr("요약할 전사가 없습니다.", "There's no transcript to summarize.")
            return
        }
        // Falls back to "lecture" when the recording or its kind is null.
        val kind = d.recording?.kind ?: "lecture"
        detail.update { it.copy(topicsWorking = true) }
        scope.launch {
            com.pelradex.api.makeTopicsBody(blocks, this@AppController, id, kind)
        }
    }

    fun ask(question: String) {
        // The question is trimmed and capped at 500 characters. Whitespace-only input becomes
        // empty and is ignored.
        val q = question.trim().take(500)
        val id = currentId() ?: return
        if (q.isEmpty() || detail.value.asking) return
        // The pre-increment makes the first entry id 1.
        val entry = AskEntry(++askSeq, q)
        detail.update { it.copy(asks = it.asks + entry, asking = true) }
        scope.launch {
            val result = runCatching { api.ask(id, q) }
            // A result that arrives after the user switched notes is not written into the other
            // note's detail state.
            if (currentId() != id) return@launch
            detail.update { d ->
                d.copy(
                    asks = d.asks.map { a ->
                        if (a.id != entry.id) a
                        else result.fold(
                            onSuccess = { ans -> a.copy(answer = ans.answer, evidence = ans.evidence) },
                            onFailure = { e -> a.copy(answer = (e as? ApiException)?.message ?: tr("답을 받지 못했습니다. 연결을 확인해 주세요.", "Couldn't get an answer. Check your connection."), failed = true) },
                        )
                    },
                    asking = false,
                )
            }
        }
    }

    /** 근거가 가리키는 조각 중 앞쪽 위치를 강조하도록 탭을 옮긴다. */
    fun showEvidence(e: Evidence) = detail.update {
        // If `segStart` is 7 and `segEnd` is 3, the highlight starts at 3.
        it.copy(tab = 1, segmentTab = 1, highlightStart = min(e.segStart, e.segEnd))
    }
}
