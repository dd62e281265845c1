/*
 * Plays back the audio of the note on screen, builds text from the detail state for copying,
 * sharing and email, and passes recorder events on. Playback keeps one AudioPlayer in audio and
 * mirrors it into player. play loads a new player when none exists or when the loaded one belongs
 * to another recording. startTick then polls that player every 250 ms until it is released. The
 * copy and share functions choose document, topics, script or memo text, and show a toast when
 * there is none. Listener sends chunk, level, PCM, interruption, error and stop events into
 * recording state, the live transcriber and coroutines.
 */
package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.NotesApi
import com.pelradex.media.AudioPlayer
import com.pelradex.media.createAudioPlayer
import com.pelradex.note.DocText
import com.pelradex.note.NoteTime
import com.pelradex.rec.ChunkRecorder
import com.pelradex.rec.LiveTranscriber
import com.pelradex.rec.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** 상세 뷰가 듣는 오디오 플레이어 상태. */
data class PlayerUi(
    val recordingId: String? = null,
    val loading: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val error: String? = null,
)

/** 녹음·재생·복사와 공유 동작, 그리고 화면 상태를 다룬다. */
class AppController(
    private val platform: Platform,
    internal val api: NotesApi,
    internal val scope: CoroutineScope,
    /** 청크 단위 녹음기. */
    private val recorder: ChunkRecorder = ChunkRecorder(platform, api, scope),
    /** 녹음 중 PCM 데이터를 받는 라이브 전사기. */
    private val liveTranscriber: LiveTranscriber = LiveTranscriber(api, scope),
) {
    // ── 재생 ──
    private var audio: AudioPlayer? = null
    /**
     * Holds the one polling coroutine. startTick replaces it and stopPlayer cancels it, so at most
     * one poller writes to player.
     */
    private var tickJob: Job? = null

    /** 온보딩을 마친 것으로 표시한다. */
    fun dismissOnboarding() {
        // Saves the flag through the platform and also sets the observable value, so the current
        // screen reacts right away.
        platform.setOnboardingDone()
        onboardingDone.value = true
    }

    /**
     * Only Detail and Recording screens carry an id. Any other top screen gives null, which makes
     * play return at once.
     */
    internal fun currentId(): String? =
        when (val scr = top()) { is Screen.Detail -> scr.id; is Screen.Recording -> scr.recordingId; else -> null }

    /**
     * 재생 — 현재 녹음의 음원을 [fromMs] 위치부터 재생한다.
     * 다른 녹음의 플레이어가 있으면 멈추고 음원을 새로 불러온다.
     */
    fun play(fromMs: Long) {
        val id = currentId() ?: return
        if (recording.value != null) { message.value = tr("녹음하는 동안에는 다시 들을 수 없습니다.", "You can't play back while recording."); return }
        val r = detail.value.recording
        // Playback is allowed when status is "ready" or transcriptReady is true. A null recording
        // fails both checks and gets the preparing message.
        if (r?.status != "ready" && r?.transcriptReady != true) {
            message.value = tr("소리를 준비하고 있습니다. 조금 뒤에 들을 수 있습니다.", "Audio is being prepared. You can play it back shortly.")
            return
        }
        scope.launch {
            try {
                var p = audio
                // The loaded player is reused only when it exists and belongs to this id.
                // Otherwise stopPlayer cancels ticking and releases the old player before the new
                // load.
                if (p == null || player.value.recordingId != id) {
                    stopPlayer()
                    player.value = PlayerUi(id, loading = true)
                    val link = api.audio(id)
                    val fresh = createAudioPlayer()
                    // audio is set before load, so the catch block can release a player that fails
                    // while loading.
                    audio = fresh
                    val dur = fresh.load(link.url)
                    // The user may have left the note during the suspending calls. If so, the new
                    // player is released and nothing is played.
                    if (currentId() != id) { fresh.release(); audio = null; return@launch } // 노트를 빠져나감
                    // The server duration wins over the one load reports. For example, a null
                    // durationMs with load returning 61000 gives 61000.
                    player.value = PlayerUi(id, loading = false, durationMs = link.durationMs ?: dur)
                    p = fresh
                }
                // The player gets the position clamped to 0 or more, but positionMs in state keeps
                // fromMs as given.
                p.seekTo(fromMs.coerceAtLeast(0)); p.play()
                player.update { it.copy(loading = false, playing = true, positionMs = fromMs, error = null) }
                startTick()
            } catch (e: Exception) {
                // Any failure in loading, seeking or playing drops the player. The error text is
                // shown both in player state and as a message.
                audio?.release(); audio = null
                player.value = PlayerUi(id, error = (e as? ApiException)?.message
                    ?: e.message ?: tr("소리를 열지 못했습니다.", "Couldn't open the audio."))
                message.value = player.value.error
            }
        }
    }

    /** 재생과 일시정지를 전환한다.
     * 플레이어가 없거나 다른 녹음의 것이면 처음부터 재생한다. */
    fun togglePlay() {
        val p = audio
        // Pausing or resuming happens only when the existing player matches the current screen.
        // Otherwise play(0L) runs with all of its checks.
        if (p != null && player.value.recordingId == currentId()) {
            if (p.isPlaying) { p.pause(); player.update { it.copy(playing = false) } }
            else { p.play(); player.update { it.copy(playing = true) }; startTick() }
        } else play(0L)
    }

    /** 재생 위치를 [ms]로 옮긴다. */
    fun seekPlayer(ms: Long) {
        // Without a player only the state changes. As in play, the state keeps ms unclamped.
        audio?.seekTo(ms.coerceAtLeast(0))
        player.update { it.copy(positionMs = ms) }
    }

    /** 플레이어를 멈추고 해제한 뒤 상태를 초기화한다. */
    fun stopPlayer() {
        tickJob?.cancel(); tickJob = null
        audio?.release(); audio = null
        player.value = PlayerUi()
    }

    /** 플레이어가 있는 동안 250ms마다 재생 위치와 재생 여부를 갱신한다. */
    private fun startTick() {
        // Cancels any earlier poller, so repeated play or resume calls never start two loops.
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                // The loop ends by itself once audio is null, for example after stopPlayer or a
                // failed play.
                val p = audio ?: break
                player.update { it.copy(playing = p.isPlaying, positionMs = p.positionMs) }
                delay(250)
            }
        }
    }

    // ── 복사·공유 ──

    /** 녹음 시작 시각을 날짜와 시각 문자열로 만든다. 없으면 빈 문자열. */
    private fun dateText(): String = detail.value.recording?.startedAt?.let { ts ->
        NoteTime.local(ts)?.let { NoteTime.dayText(it.date, "ko") + " " + NoteTime.hourMinute(it, "ko") }
    } ?: ""

    /** 스크립트를 구간별 시각과 함께 텍스트로 만든다. 세그먼트가 없으면 null. */
    private fun scriptText(): String? {
        // A missing transcript and an empty segment list both give null, so callers report nothing
        // to copy.
        val t = detail.value.transcript ?: return null
        if (t.segments.isEmpty()) return null
        // Each segment offset in ms is turned into a clock time based on the recording's
        // startedAt.
        return DocText.script(t) { ms -> NoteTime.wall(detail.value.recording?.startedAt, ms) }
    }

    /** 회의록 텍스트. 회의록이 없으면 스크립트 텍스트. */
    private fun noteText(): String? =
        detail.value.document?.let { DocText.document(it, dateText()) } ?: scriptText()

    /** 현재 탭의 내용을 복사한다. */
    fun copyTab() {
        val d = detail.value
        // Tab 0 gives the document. Tab 1 gives topics when originalMode is 0 and the script
        // otherwise. Any other tab gives the memo, and a blank memo counts as missing.
        val text = when (d.tab) {
            0 -> d.document?.let { DocText.document(it, dateText()) }   // 회의록
            1 -> if (d.originalMode == 0) d.topics?.let { DocText.topics(it) } else scriptText() // 주제 요약 / 스크립트
            else -> d.recording?.memo?.takeIf { it.isNotBlank() }        // 적힌 메모
        } ?: run { toast.value = tr("복사할 내용이 없습니다.", "Nothing to copy."); return }
        platform.copyText(text)
        toast.value = tr("복사했습니다.", "Copied.")
    }

    /** 노트를 복사한다. */
    fun copyNote() {
        // noteText prefers the document and falls back to the script, so this reports nothing only
        // when both are missing.
        val text = noteText() ?: run { toast.value = tr("복사할 내용이 없습니다.", "Nothing to copy."); return }
        platform.copyText(text)
        toast.value = tr("노트를 복사했습니다.", "Note copied.")
    }

    /** 노트를 공유한다. */
    fun shareNote() {
        val text = noteText() ?: run { toast.value = tr("보낼 내용이 없습니다.", "Nothing to send."); return }
        // The title falls back to the localized "Note" when the recording or its title is null.
        platform.shareText(detail.value.recording?.title ?: tr("노트", "Note"), text)
    }

    /** 노트를 메일로 보낸다. */
    fun emailNote() {
        val text = noteText() ?: run { toast.value = tr("보낼 내용이 없습니다.", "Nothing to send."); return }
        platform.emailText(detail.value.recording?.title ?: tr("노트", "Note"), text)
    }

    /** 녹음기 이벤트를 녹음 상태와 라이브 전사기로 전달한다. */
    private inner class Listener(private val clientId: String) : ChunkRecorder.Listener {
        override fun onChunkClosed(seq: Int, bytes: Long, durationMs: Long) {
            // Chunk handling runs in a new coroutine, so the recorder callback returns without
            // waiting. Each chunk is tied to the clientId this listener was built with.
            scope.launch { handleChunk(clientId, seq, bytes, durationMs) }
        }

        override fun onLevel(level: Float) {
            // The null-safe copy leaves a null recording state as it is, so level events after a
            // recording ends are dropped.
            recording.update { it?.copy(level = level) }
        }

        override fun onPcm(pcm: ByteArray) {
            liveTranscriber.push(pcm)
        }

        override fun onInterrupted(reason: String?) {
            recording.update { it?.copy(interrupted = reason) }
        }

        override fun onError(message: String) {
            this@AppController.message.value = message
        }

        override fun onStopped() {
            // The transcriber is stopped right in the callback, and finishing the recording for
            // this clientId then runs in its own coroutine.
            liveTranscriber.stop()
            scope.launch { finishRecording(clientId) }
        }
    }

}
