package com.pelradex

import com.pelradex.api.NotesApi
import com.pelradex.rec.LiveTranscriber
import com.pelradex.rec.LiveTranslator
import com.pelradex.rec.LocalMark
import com.pelradex.rec.Platform
import com.pelradex.rec.RecordingStore
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Glues local state, the device↔backend plumbing and the API into one UI state. */
@OptIn(ExperimentalTime::class)
class AppController(
    private val scope: CoroutineScope,
    internal val platform: Platform,
    val store: RecordingStore,
    internal val api: NotesApi,
    private val liveTranscriber: LiveTranscriber,
    private val translator: LiveTranslator,
) {
    private var settings = Settings.load(platform.platformSettings)

    private val home = MutableStateFlow(HomeUi())
    private val newNote = MutableStateFlow(NewNoteUi())
    private val recording = MutableStateFlow<RecordingUi?>(null)
    // Kind of a live recording held back until the user consents to upload.
    val consentBeforeRecording = MutableStateFlow<String?>(null)

    private var runningSince: TimeMark? = null
    private var elapsedBeforeMs = 0L
    /** Context passed to startRecording, held until the recording is created (then cleared). */
    private var pendingContext: String? = null

    /** Checks the mic permission and, for live recordings, upload consent, then starts recording. */
    fun startRecording(kind: String, live: Boolean, context: String? = null) {
        if (recording.value != null) { go(Screen.Recording); return }
        if (consentBeforeRecording.value != null) return // consent prompt already pending (double-click guard)
        pendingContext = context?.trim()?.takeIf { it.isNotEmpty() }
        scope.launch {
            if (!platform.requestMicPermission()) {
                message.value = tr("마이크 권한이 있어야 녹음할 수 있습니다.", "Microphone access is needed to record.")
                return@launch
            }
            if (!live) {
                beginRecording(kind, false)
                return@launch
            }
            // A live recording needs upload consent; without it the consent prompt is shown instead.
            val nowMe = withTimeoutOrNull(3_000) { loadMe() }
            if (nowMe != null) me.value = nowMe
            val trulyUnconsented = nowMe != null && nowMe.live && !nowMe.canUpload // me=null ⇒ fail open
            if (trulyUnconsented) {
                consentBeforeRecording.value = kind
                consentNeeded.value = true
            } else beginRecording(kind, nowMe == null || nowMe.live)
        }
    }

    private suspend fun beginRecording(kind: String, withLive: Boolean) {
        if (recording.value != null) return // a recording is already running (anti double-tap)
        val clientId = "r" + (Clock.System.now().toEpochMilliseconds().toString(36) +
            Random.nextInt(1 shl 20).toString(36))
        val ctx = pendingContext.also { pendingContext = null }
        store.create(clientId, kind, now(), folder = home.value.folder, context = ctx)
        elapsedBeforeMs = 0L
        runningSince = TimeSource.Monotonic.markNow()
        recording.value = RecordingUi(clientId, kind, context = ctx)
        newNote.update { it.copy(selectedFile = "") }
        stopPlayer()
        go(Screen.Recording)
        if (withLive) liveTranscriber.start() else liveTranscriber.reset()
        // Live translation targets the persisted pick.
        translator.begin(if (settings.translate) settings.translateTo else null)
        // Record in fixed-length chunks into the recording's directory.
        platform.recorder.start(store.dirOf(clientId).toString(), settings.chunkSeconds * 1000L, Listener(clientId))
    }

    /** Summarizes one live paragraph. [retry] re-requests a summary that failed before. */
    private fun summarizeParagraph(id: String, kind: String, retry: Boolean = false) {
        val p = liveTranscriber.claimSummary(id, retry) ?: return // already claimed or not available
        scope.launch {
            val s = runCatching { api.liveParagraphSummary(p.text, kind) }.getOrNull() // null ⇒ quiet fallback
            liveTranscriber.setSummary(id, s?.title, s?.bullets ?: emptyList())
        }
    }

    /** Re-requests a live paragraph summary that failed. */
    fun retryLiveSummary(paragraphId: String) {
        val kind = recording.value?.kind ?: return
        summarizeParagraph(paragraphId, kind, retry = true)
    }

    /** Persists the translation target (null = off) and retargets the running live session. */
    fun setTranslation(code: String?) {
        changeSettings {
            if (code == null) it.copy(translate = false)
            else it.copy(translate = true, translateTo = code)
        }
        if (recording.value != null) translator.setTarget(code)
    }

    fun pauseOrResume() {
        val r = recording.value ?: return
        if (r.paused) {
            platform.recorder.resume(); runningSince = TimeSource.Monotonic.markNow()
        } else {
            platform.recorder.pause(); elapsedBeforeMs = elapsedMs(); runningSince = null
        }
        recording.value = r.copy(paused = !r.paused)
    }

    /** Drops a timestamped mark on the running recording. [atMs] defaults to the current elapsed
     *  time; [text] is an optional comment, trimmed and cut to 500 characters. */
    fun addMark(kind: String, text: String? = null, atMs: Long? = null) {
        val r = recording.value ?: return
        val at = atMs ?: elapsedMs()
        scope.launch {
            store.update(r.clientId) {
                val label = text?.trim()?.take(500)?.takeIf { it.isNotEmpty() }
                it.copy(marks = it.marks + LocalMark(kind, at, label))
            }
        }
        recording.value = r.copy(marks = r.marks + 1)
    }
}
