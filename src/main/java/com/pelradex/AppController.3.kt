/*
 * Holds the app's settings and UI state flows and runs the background work behind them on one
 * main-thread scope. Setting changes go through changeSettings and then launch refreshes. start()
 * launches a one-shot pass of recovery, auth config reload, login prompt and sync. It also starts
 * three long-lived coroutines: one mirrors live transcriber state into recording, one folds each
 * new final text into line segments, and one polls every 2.5 seconds. The recording flow is null
 * when nothing is being recorded, and both live collectors leave it null then.
 */
package com.pelradex

import com.pelradex.api.notesJson
import com.pelradex.auth.AuthConfig
import com.pelradex.rec.LiveTranscriber
import com.pelradex.rec.Platform
import com.pelradex.rec.RecordingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path

class AppController(
    // ── Platform host ports ──
    private val platform: Platform,
    private val liveTranscriber: LiveTranscriber,
    filesRoot: Path,           // 앱 전용 저장소 루트
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, so a crashed
     * refresh does not stop polling or the live collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val fileSystem = FileSystem.SYSTEM
    private val root = filesRoot

    // ── Settings ──
    var settings: Settings = Settings()
        private set

    // ── Domain ports ──
    val store = RecordingStore(fileSystem, root / "recordings")
    private val authConfigPath = root / "auth-config.json"

    fun updateSettings(baseUrl: String, chunkSeconds: Int) {
        val before = settings.baseUrl
        // Example: a base URL of " a/b// " is stored as "a/b"; a chunkSeconds of 2 becomes 5 and
        // 1000 becomes 600.
        changeSettings { it.copy(baseUrl = baseUrl.trim().trimEnd('/'), chunkSeconds = chunkSeconds.coerceIn(5, 600)) }
        scope.launch {
            // 서버가 바뀌면 사용자 정보와 인증 상태를 비운다
            if (settings.baseUrl != before) {
                me.value = null
                auth.serverChanged()
            }
            // These run on every settings update, even when the server is unchanged.
            refreshHome(); refreshMe(); refreshFolders(); sync()
        }
    }

    /** 서버 auth 구성 캐시. */
    private fun loadAuthConfig(): AuthConfig? = runCatching {
        val c = notesJson.decodeFromString(
            CachedAuthConfig.serializer(),
            fileSystem.read(authConfigPath) { readUtf8() },
        )
        // 다른 서버의 캐시는 쓰지 않는다
        c.config.takeIf { c.baseUrl == settings.baseUrl }
    }.getOrNull()

    private fun saveAuthConfig(c: AuthConfig) {
        // The root is created first so the write also works on a first run, before any other file
        // exists.
        fileSystem.createDirectories(root)
        fileSystem.write(authConfigPath) {
            writeUtf8(notesJson.encodeToString(CachedAuthConfig.serializer(), CachedAuthConfig(settings.baseUrl, c)))
        }
    }

    // ── UI 상태 ──
    val newNote = MutableStateFlow(NewNoteUi())
    val recording = MutableStateFlow<RecordingUi?>(null)
    val toast = MutableStateFlow<String?>(null)

    fun setTheme(theme: String) = changeSettings { it.copy(theme = theme) }

    fun setLanguage(code: String) {
        // Any code outside UI_LANGUAGES is stored as "system".
        val c = if (code in UI_LANGUAGES) code else "system"
        changeSettings { it.copy(language = c) }
        I18n.setLang(I18n.resolve(c, platform.deviceLanguage))
    }

    /** 'system'일 때 플랫폼 deviceLanguage를 다시 조회해 따라간다. */
    fun refreshLanguage() {
        if (settings.language == "system") I18n.setLang(I18n.resolve("system", platform.deviceLanguage))
    }

    fun setKeepAwake(on: Boolean) {
        changeSettings { it.copy(keepAwake = on) }
        toast.value = if (on) tr("앱을 보는 동안 화면을 켜 둡니다", "Screen stays on while the app is open")
        else tr("화면이 다시 저절로 꺼집니다", "Screen turns off on its own again")
    }

    fun setLiveFirst(on: Boolean) {
        changeSettings { it.copy(liveFirst = on) }
        // 녹음 중이 아닐 때만 새 노트의 기본 탭을 맞춘다(탭 2는 그대로 둔다)
        if (recording.value == null) {
            // liveFirst on selects tab 0, off selects tab 1.
            newNote.update { if (it.tab != 2) it.copy(tab = if (on) 0 else 1) else it }
        }
    }

    // ── 수명 ──
    fun start() {
        scope.launch {
            // Passes the active recording's clientId, or null when none is in progress.
            store.recover(now(), recording.value?.clientId)   // 콜드 스타트 복구
            auth.reloadConfig()
            promptLoginIfNeeded()
            sync()
            refreshHome(); refreshMe(); refreshFolders()
        }
        // 실시간 트랜스크립트 → RECORDING 화면 갱신
        liveSummaryJob?.cancel()
        liveSummaryJob = scope.launch {
            // With no recording, it?.copy keeps the value null.
            liveTranscriber.state.collect { s -> recording.update { it?.copy(live = s.toLiveUpdate()) } }
        }
        // 새 final·언어가 바뀔 때마다 라이브 줄을 갱신한다. 콜렉션은 cancel 가능한 작업으로 분리한다.
        liveTranslateJob?.cancel()
        liveTranslateJob = scope.launch {
            // The pair is deduplicated, so the block runs only when the final text or its language
            // changes.
            liveTranscriber.state.map { it.final to it.lang }.distinctUntilChanged().collect { (f, l) ->
                recording.update { r ->
                    r ?: return@update r
                    if (r.isVoice) return@update r
                    // 같은 언어로 이어지는 문장은 마지막 줄에 붙이고, 아니면 새 줄을 연다
                    val tail = f.takeLast(512)
                    val segs = r.liveSegs
                    val last = segs.lastOrNull()
                    // Example: the last line has lang "ko", specificity 0 and ends in a Hangul
                    // letter, and a new "ko" final arrives. The text is appended after a space and
                    // trimmed to 512 chars, and specificity becomes at least 1. A different
                    // language, or a last line with specificity 2, opens a new run instead.
                    val same = last != null && l == last.lang &&
                        last.specificity < 2 && // 고정된 줄은 다른 줄과 결합되지 않는다
                        (tail.lastOrNull().let { isHangul(it) || isLatin(it) } ||
                            last.text.lastOrNull().let { isHangul(it) || isLatin(it) })
                    // If SpeakerLid.newRun returns null, the whole update is dropped and r is
                    // returned unchanged.
                    val updated = if (same) {
                        segs.dropLast(1) + last!!.copy(
                            text = (last.text + " " + tail).takeLast(512),
                            specificity = maxOf(last.specificity, 1),
                        )
                    } else {
                        (segs + (SpeakerLid.newRun(giveId(), tail, l) ?: return@update r)).had20()
                    }
                    // 화자 집계를 다시 세워 화자칩들이 따라오게 한다
                    val counts = updated.mapNotNull { it.speakerId }.groupingBy { it }
                        .eachCount().toMap()
                    // Counts are rebuilt from all segments and skip those without a speakerId,
                    // e.g. ids [a, a, b, null] give {a=2, b=1}.
                    r.copy(liveSegs = updated, spkCounts = counts)
                }
            }
        }
        // 폴링 — 처리 중인 녹음이 백엔드에서 끝나면 화면 갱신
        pollJob?.cancel()
        // The loop ends only when this job or the scope is cancelled.
        pollJob = scope.launch { while (isActive) {
            delay(2500)
            when (val s = screen.value) {
                is Screen.Detail -> if (detail.value.recording?.status !in listOf("ready", "failed"))
                    loadDetail(s.recordingId, quiet = true)
                is Screen.Home -> {
                    val pending = home.value.remote.any { it.status !in listOf("ready", "failed") }
                    if (pending || local.value.isNotEmpty()) refreshHome()
                }
                else -> {}
            }
        } }
    }

    /**
     * These handles let start() cancel its earlier coroutines before relaunching them, so repeated
     * calls do not stack collectors.
     */
    private var pollJob: Job? = null
    private var liveSummaryJob: Job? = null
    private var liveTranslateJob: Job? = null
}
