/*
 * Streams recorder PCM to a realtime transcription WebSocket and folds the server's messages into
 * one observable UI state. start() makes a fresh bounded channel and launches run(). run() opens a
 * session, sends the held buffer and then the queued ones, and reads ready, transcript and error
 * frames on a child coroutine. push() feeds the channel from the recorder, and stop() closes it so
 * run() sends end and winds down. A buffer not yet sent survives a failed session in pending, and
 * the next socket opens at its start offset; the summary mutators edit the same flow through
 * compare-and-set loops.
 */
package com.pelradex.rec

import com.pelradex.api.ApiException
import com.pelradex.api.LOGIN_REQUIRED
import com.pelradex.api.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * LiveTranscriber owns the realtime transcription WebSocket for one recording
 * at a time.
 *
 *  - start() returns without blocking the caller; the session runs in [scope].
 *  - PCM is buffered in a bounded drop-oldest channel and stamped with its
 *    audio offset, so a reconnect resumes at the right position.
 *  - Connection failures are retried with a growing backoff.
 *  - finalized segments accumulate locally in [state].
 *  - Summaries are produced elsewhere; LiveTranscriber only holds their state
 *    and exposes claim/set mutators.
 */
class LiveTranscriber(
    private val http: HttpClient,
    private val baseUrl: () -> String,
    private val tokens: TokenSource,
    private val scope: CoroutineScope,
) {
    /**
     * Written by the reader coroutine, the idle timer and summary callers, always through update
     * or compareAndSet, so one writer never overwrites another's change.
     */
    val state = MutableStateFlow(LiveUi())

    /**
     * Extra server fields do not break decoding; a frame that still fails to decode is skipped by
     * the reader.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * True only while the run coroutine from the latest start() is alive: false before start,
     * after reset, or once run returns.
     */
    val active get() = job?.isActive == true

    private var job: Job? = null
    private var idleJob: Job? = null
    @Volatile
    private var queue: Channel<Pcm>? = null
    /**
     * Counts every byte given to push since start, including buffers the channel later drops, so
     * stamps follow recorded time rather than what was delivered.
     */
    private var pushedBytes = 0L  // total PCM pushed this recording (audio clock)

    fun start(language: String = "ko-KR") {
        // Ends any previous session and timer first, so two run loops never write the same state.
        job?.cancel()
        idleJob?.cancel()
        pushedBytes = 0L
        state.value = LiveUi(status = LiveStatus.Connecting)
        // Bounded: 300 buffers, the oldest is dropped on overflow.
        val q = Channel<Pcm>(capacity = 300, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        // Published before launch so push can enqueue at once; run holds q itself, so a later stop
        // or start that replaces queue does not redirect it.
        queue = q
        job = scope.launch { run(q, language) }
    }

    // Buffered — never blocks the recorder thread.
    fun push(pcm: ByteArray) {
        // Before start or after stop or reset, the audio is discarded and the clock does not
        // advance.
        val q = queue ?: return
        // The audio clock advances with every pushed buffer (drop-oldest keeps
        // it aligned: clock position derives from pushedBytes, not delivery).
        q.trySend(Pcm(startMs = pushedBytes / BYTES_PER_MS, bytes = pcm))
        // Example: after 64,000 bytes have been pushed, the next buffer is stamped 64000 / 32 =
        // 2000 ms.
        pushedBytes += pcm.size
    }

    // Recorder finished: drain the buffer, then send end and close cleanly.
    fun stop() {
        // Closing, unlike cancelling, still lets buffered items be received; run's for loop drains
        // them, and its end then sends the end message.
        queue?.close()
        queue = null
    }

    // Drop everything: cancel the session, clear queue/timers, back to idle.
    fun reset() {
        job?.cancel()
        job = null
        idleJob?.cancel()
        idleJob = null
        // Without a queue, later push calls do nothing.
        queue = null
        state.value = LiveUi()
    }

    // After four seconds without a new transcript, close the open paragraph
    // unless a partial is still pending.
    private fun armIdleClose() {
        idleJob?.cancel()
        // Each transcript restarts this timer, so it fires only after IDLE_CLOSE_MS with no new
        // transcript.
        idleJob = scope.launch {
            delay(IDLE_CLOSE_MS)
            // Checked when the timer fires; if a partial is pending the state is left unchanged,
            // and no timer runs again until the next transcript.
            state.update { ui -> if (ui.partial.isEmpty()) ui.closeOpen(false) else ui }
        }
    }

    /**
     * startMs is the audio offset of the first byte, taken from pushedBytes at push time.
     */
    private class Pcm(val startMs: Long, val bytes: ByteArray)

    // ── Summary claims ───

    /** Claim a paragraph for summarizing. Returns the claimed paragraph, or
     *  null if it is ineligible. The claim is applied compare-and-set. */
    fun claimSummary(id: String, retry: Boolean = false): LiveParagraph? {
        while (true) {
            val prev = state.value
            // Only None, or Failed when retry is set, can be claimed; an unknown id or a
            // Generating or Done paragraph returns null, so of two racing claims only one gets the
            // paragraph.
            val p = prev.paragraphs.firstOrNull {
                it.id == id &&
                    (it.summaryState == SummaryState.None ||
                        (retry && it.summaryState == SummaryState.Failed))
            } ?: return null
            val next = prev.copy(
                paragraphs = prev.paragraphs.map {
                    if (it.id == id) it.copy(summaryState = SummaryState.Generating) else it
                },
            )
            // A failed CAS means another writer got in first; the loop rereads and rechecks
            // eligibility. The returned paragraph is the one read before the claim, with its old
            // summaryState.
            if (state.compareAndSet(prev, next)) return p
        }
    }

    /** Apply a summary outcome. A null title means failure → `failed`. */
    fun setSummary(id: String, title: String?, bullets: List<String> = emptyList()) {
        while (true) {
            val prev = state.value
            val next = prev.copy(
                paragraphs = prev.paragraphs.map { p ->
                    if (p.id != id) return@map p
                    // Applied whatever the current summaryState is; an unknown id leaves the list
                    // unchanged.
                    if (title == null) p.copy(summaryState = SummaryState.Failed)
                    else p.copy(summaryState = SummaryState.Done, title = title, bullets = bullets)
                },
            )
            if (state.compareAndSet(prev, next)) return
        }
    }

    private suspend fun run(q: Channel<Pcm>, language: String) {
        var pending: Pcm? = null
        // The reader resets it on ready, so backoff starts over after any session that reached
        // ready.
        var attempt = 0   // consecutive sessions without a ready
        var fatal = false
        var finished = false    // end was sent; clean socket close is expected
        var renewed = false     // one forced renewal already spent this run

        while (scope.isActive && !fatal && !finished) {
            // pending is retried before the channel is read again; a closed, empty channel ends
            // the loop without opening a socket.
            val current = pending ?: q.receiveCatching().getOrNull() ?: break
            pending = current

            // Open errors (auth/network) fall through to the backoff below.
            var rejected: String? = null     // bearer the server 401-ed, if any
            try {
                val token = try {
                    tokens.token()
                } catch (e: ApiException) {
                    // Signed out: no session can be opened any more.
                    if (e.code != LOGIN_REQUIRED) throw e
                    // Leaves the while loop at once; the code after the loop then reports
                    // Unavailable. Other ApiExceptions go to the outer catch and into backoff.
                    fatal = true
                    break
                }
                http.webSocket(
                    urlString = liveUrl(baseUrl(), language, current.startMs),
                    request = { header(HttpHeaders.Authorization, "Bearer $token") },
                ) {
                    // Runs alongside the sending below; its writes to attempt, rejected and fatal
                    // are read by run after webSocket returns.
                    val reader = launch {
                        for (frame in incoming) {
                            if (frame !is Frame.Text) continue
                            val m = runCatching {
                                json.decodeFromString<LiveMessage>(frame.readText())
                            }.getOrNull() ?: continue
                            when (m.type) {
                                "ready" -> {
                                    attempt = 0
                                    state.update { it.copy(status = LiveStatus.On) }
                                }
                                "transcript" -> {
                                    state.update { it.with(m) }
                                    armIdleClose()
                                }
                                "error" -> if (m.code == "unauthorized" && !renewed) {
                                    rejected = token
                                } else if (m.code in FATAL_CODES) {
                                    fatal = true
                                }
                            }
                        }
                    }

                    // ktor's OkHttp engine fails a send into a socket the server has closed with a
                    // CancellationException: that socket is over once its reader has read what came.
                    suspend fun sent(bytes: ByteArray) = try {
                        send(Frame.Binary(true, bytes)); true
                    } catch (e: CancellationException) {
                        currentCoroutineContext().ensureActive(); reader.join(); false
                    }

                    if (!sent(current.bytes)) return@webSocket
                    // Cleared only after send returns, so a buffer whose send throws is resent by
                    // the next session.
                    pending = null
                    var closed = false
                    for (p in q) {   // ends when recorder called stop()
                        pending = p
                        // A send after the server closed the socket may be dropped without failing
                        // (OkHttp): a socket whose reader has ended is over, and p goes to the next.
                        if (!reader.isActive || !sent(p.bytes)) { closed = true; break }
                        pending = null
                    }
                    if (!closed) {
                        // Set before end is sent, so a socket drop from here on counts as finished and
                        // is not retried.
                        finished = true
                        send(Frame.Text("""{"type":"end"}"""))
                        // The server answers with its last transcripts before
                        // closing; give them a moment so the caption settles.
                        withTimeoutOrNull(4_000) { reader.join() }
                    }
                    // Stops the reader if the server has not closed within the four seconds.
                    reader.cancel()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from start or reset ends the loop instead of being
                // retried as a transport failure.
                throw e
            } catch (e: Exception) {
                // Transport or API failure → backoff.
            }

            // One forced token renewal per run.
            val stale = rejected
            // Renews using the exact bearer that was rejected; on success, continue reconnects at
            // once with the pending audio and no backoff. Otherwise the run ends as fatal.
            if (stale != null && !fatal && !finished) {
                renewed = true
                if (tokens.renew(stale)) continue
                tokens.rejectedAgain()
                fatal = true
            }

            if (finished || fatal) break
            // Backoff for the next session; pending + the bounded channel carry
            // the audio. 1 → 500ms, 2–4 → 2s, then 5s (never give up).
            attempt++
            state.update { it.copy(status = LiveStatus.Reconnecting) }
            // Example: the first failure waits 500 ms, the third 2 s, the fifth and every later
            // one 5 s.
            delay(when {
                attempt <= 1 -> 500L
                attempt <= 4 -> 2_000L
                else -> 5_000L
            })
        }

        // Any exit (clean finish, abort, fatal): no partial must linger.
        idleJob?.cancel()
        // Runs on every exit path, so the partial is cleared and closeOpen(true) applied whether
        // the run finished, was fatal or broke out.
        state.update {
            it.copy(
                status = if (fatal) LiveStatus.Unavailable else LiveStatus.Off,
                partial = "",
                partialStartMs = null,
            ).closeOpen(true)
        }
    }

    /**
     * BYTES_PER_MS turns byte counts into stamps: a 3,200-byte buffer spans 100 ms.
     */
    companion object {
        // 16 kHz 16-bit mono = 32 bytes/ms.
        const val BYTES_PER_MS = 32L
        const val IDLE_CLOSE_MS = 4_000L
    }
}

/*
 * Turns live transcript messages into new LiveUi copies: with() drops unusable or repeated
 * messages, keeps partials aside, and appends final lines to the open paragraph after
 * shouldCloseBefore decides whether closeOpen must close it first. joinLines gives the text used
 * for length checks and display.
 */
// 실시간 청취의 화면과 무관한 순수 로직 — 자막 메시지 반영과 문단 전환 규칙.
private const val RECENT_IDS = 30 // 중복 확정 자막을 거르기 위해 보관하는 최근 id 수

private const val MAX_PARAGRAPHS = 200

const val LIVE_SUMMARY_MIN_CHARS = 60

/** 재시도해도 나아지지 않는 서버 오류 코드. */
val FATAL_CODES = setOf("unauthorized", "consent_required", "live_unavailable", "too_long")

// 문단은 침묵만으로 자르지 않고 시간·글자수 상한도 둔다. 닫는 자리는 항상 자막 경계다.
internal const val PARAGRAPH_PAUSE_MS = 3000L     // 정식 침묵 — 이 정도 쉬면 생각이 끊긴 것
internal const val PARAGRAPH_MIN_CHARS = 80       // 침묵으로 닫기에 충분한 분량
internal const val PARAGRAPH_SOFT_MS = 30_000L    // 여기서부터는 짧은 간격에도 닫는다
internal const val PARAGRAPH_SOFT_GAP_MS = 700L   // 자막 사이 짧은 간격
internal const val PARAGRAPH_HARD_MS = 60_000L    // 무조건 닫는다(최소 글자수 무시)
internal const val PARAGRAPH_HARD_CHARS = 450

/**
 * 확정 자막을 공백으로 이어 붙인다. 한글 뒤의 줄 끝 온점은 종결 어미가 아니면 지우고,
 * "다요." 같은 문장 끝은 건드리지 않는다.
 */
private const val SENTENCE_ENDINGS = "다요죠까네군지야어아래자라"

/**
 * Short-circuiting keeps body.last() off an empty body; "회의." loses its period, while "합니다." keeps
 * it since '다' is listed.
 */
fun joinLines(lines: List<LiveLine>): String =
    lines.joinToString(" ") { line ->
        val t = line.text.trim()
        val body = t.dropLast(1)
        if (!t.endsWith(".") || body.lastOrNull()?.let { it in '가'..'힣' } != true ||
            body.last() in SENTENCE_ENDINGS
        ) {
            t
        } else {
            body
        }
    }.trim()

fun endsSentence(text: String): Boolean {
    val t = text.trim()
    // A period ends a sentence only after a listed ending or a non-Hangul letter or digit: "3."
    // does, "..." does not.
    return when (t.lastOrNull()) {
        '!', '?' -> true
        '.' -> {
            val body = t.dropLast(1)
            // 한글 뒤면 종결 어미일 때만, 그 밖에는 글자·숫자 뒤의 온점을 문장 끝으로 본다.
            body.lastOrNull()?.let { if (it in '가'..'힣') it in SENTENCE_ENDINGS else it.isLetterOrDigit() } ?: false
        }
        else -> false
    }
}

fun shouldCloseBefore(open: List<LiveLine>, next: LiveLine): Boolean {
    if (open.isEmpty()) return false
    // Example: lines spanning 0–35000 ms and a next line at 35800 give span 35000 and gap 800, so
    // the soft rule closes regardless of length.
    val gap = next.startMs - open.last().endMs
    val span = open.last().endMs - open.first().startMs
    val chars = joinLines(open).length
    return gap >= PARAGRAPH_PAUSE_MS && chars >= PARAGRAPH_MIN_CHARS
        || span >= PARAGRAPH_SOFT_MS && gap >= PARAGRAPH_SOFT_GAP_MS
        || span >= PARAGRAPH_HARD_MS
        || chars >= PARAGRAPH_HARD_CHARS
}

fun LiveUi.closeOpen(force: Boolean): LiveUi {
    if (open.isEmpty()) return this
    val text = openText
    // Without force a short open paragraph stays open; with() always forces.
    if (!force && text.length < PARAGRAPH_MIN_CHARS) return this
    val paragraph = LiveParagraph(
        id = "p-${open.first().id}", // 첫 자막의 id에서 파생 — 같은 자막이면 같은 문단 id가 나온다
        startMs = open.first().startMs,
        endMs = open.last().endMs,
        text = text,
    )
    // Oldest paragraphs drop past MAX_PARAGRAPHS.
    return copy(paragraphs = (paragraphs + paragraph).takeLast(MAX_PARAGRAPHS), open = emptyList())
}

fun LiveUi.with(m: LiveMessage): LiveUi {
    if (m.type != "transcript" || m.id == null || m.text.isNullOrBlank()) return this
    if (!m.final) return copy(partial = m.text, partialId = m.id, partialStartMs = m.startMs)
    // A final whose id is among the last RECENT_IDS accepted is ignored, so a resent final is not
    // appended twice.
    if (m.id in recentIds) return this
    val line = LiveLine(m.id, m.text, m.startMs, m.endMs)
    val closing = if (shouldCloseBefore(open, line)) closeOpen(force = true) else this
    val next = closing.copy(open = closing.open + line, recentIds = (recentIds + m.id).takeLast(RECENT_IDS))
    // A partial belonging to a different line stays visible.
    return if (partialId != null && partialId != m.id) next else next.copy(partial = "", partialStartMs = null)
}

/** http(s)를 ws(s)로 갈아 엔드포인트를 만든다. 언어와 시작 위치를 함께 실어 보낸다. */
fun liveUrl(baseUrl: String, language: String, offsetMs: Long): String {
    // Trimming the slash avoids a double slash before the path.
    val base = baseUrl.trimEnd('/')
    val scheme = when {
        base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
        base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
        else -> base
    }
    return "$scheme/v1/live?language=$language&offset_ms=$offsetMs"
}
