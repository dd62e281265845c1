/*
 * Holds live-translation limits and the selectable target languages, maps a code to its label, and
 * decides which failures must stop translation.
 */
package com.pelradex.rec

import com.pelradex.tr
import com.pelradex.api.ApiException
import com.pelradex.api.needsLogin
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

const val TRANSLATE_BACKLOG = 3
internal const val TRANSLATE_PARALLEL = 2     // 동시에 보내는 번역 요청 수
internal const val TRANSLATE_MAX_CHARS = 8000
internal const val TRANSLATE_RETRY_MS = 3000L

/** 문맥으로 넘기는 앞 내용의 최대 글자 수. */
internal const val TRANSLATE_PREVIOUS_CHARS = 1500

/**
 * A getter, so the list and its tr labels are rebuilt on every read.
 */
val TRANSLATE_LANGUAGES: List<Pair<String, String>>
    get() = listOf(
        "ko" to tr("한국어", "Korean"),
        "en" to tr("영어", "English"),
        "ja" to tr("일본어", "Japanese"),
        "zh" to tr("중국어(간체)", "Chinese (Simplified)"),
        "es" to tr("스페인어", "Spanish"),
        "fr" to tr("프랑스어", "French"),
        "de" to tr("독일어", "German"),
        "vi" to tr("베트남어", "Vietnamese"),
    )

/**
 * Unknown codes fall back to the code itself, and null to an empty string.
 */
fun translateLabel(code: String?): String = TRANSLATE_LANGUAGES.firstOrNull { it.first == code }?.second ?: (code ?: "")

/**
 * 번역을 멈춰야 하는 실패인지 — 동의가 필요하거나 다시 로그인해야 하는 경우다.
 */
fun stopsTranslation(e: Throwable): Boolean =
    e is ApiException &&
        (e.code == "consent_required" || e.needsLogin)

/*
 * Translates live transcript paragraphs into a target language as they change, keeping one entry
 * per paragraph id and publishing a snapshot through a StateFlow. Public calls only post commands
 * to a channel. A single coroutine drains the channel through handle, so the bookkeeping fields
 * are changed only there. Every command ends with schedule, which queues paragraphs whose text
 * changed and starts at most TRANSLATE_PARALLEL jobs. Each job reports back with a Finished
 * command tagged with the generation counter. A failure gets one delayed retry, then is marked
 * Failed, unless stopsTranslation halts everything.
 */
// Dịch trực tiếp từng đoạn chép lời: tối đa hai lời gọi cùng lúc, lỗi thì thử lại một lần.
/**
 * [translate] nhận (văn bản đoạn, ngôn ngữ đích, bối cảnh phần trước hoặc null).
 */
class LiveTranslator(
    private val scope: CoroutineScope,
    private val translate: suspend (text: String, targetLang: String, context: String?) -> String,
    /** Gọi khi một lỗi làm dừng hẳn việc dịch. */
    private val onStatus: (Throwable) -> Unit = {},
    /** Độ trễ trước một lần thử lại. */
    private val retryDelayMs: Long = TRANSLATE_RETRY_MS,
) {
    // Reassigned at the end of every handled command with a copy of items, so collectors never
    // hold the mutable map.
    private val _state = MutableStateFlow(TranslateUi())
    val state: StateFlow<TranslateUi> = _state

    // Mọi lệnh đi qua một hộp thư và được xử lý lần lượt trong một coroutine.
    private sealed interface Cmd {
        data class Begin(val target: String?) : Cmd
        data class Paragraphs(val list: List<LiveParagraph>) : Cmd
        data class Target(val target: String?) : Cmd
        data object Clear : Cmd
        // source = chữ đầu vào của lần dịch.
        data class Finished(val gen: Int, val id: String, val source: String, val result: Result<String>) : Cmd
        data class Retry(val gen: Int, val id: String) : Cmd
    }
    // With unlimited capacity trySend does not suspend or fail for lack of room, so the public
    // methods and job callbacks can post from any thread without waiting.
    private val inbox = Channel<Cmd>(Channel.UNLIMITED)

    fun begin(target: String?) {
        inbox.trySend(Cmd.Begin(target))
    }

    fun setTarget(target: String?) {
        inbox.trySend(Cmd.Target(target))
    }

    fun update(paragraphs: List<LiveParagraph>) {
        inbox.trySend(Cmd.Paragraphs(paragraphs))
    }

    fun clear() {
        inbox.trySend(Cmd.Clear)
    }

    private var target: String? = null
    private var stopped = false
    private var latest: List<LiveParagraph> = emptyList()
    // Đoạn bỏ qua khi đổi ngôn ngữ đích: chỉ dịch lại vài đoạn cuối.
    private var skipped: Set<String> = emptySet()
    // Keyed by paragraph id; the insertion order of first appearance is kept in the published map.
    private val items = LinkedHashMap<String, LiveTranslation>()

    // Hàng đợi các đoạn chờ dịch.
    private val pending = ArrayDeque<String>()
    private val running = HashMap<String, Job>()
    private val waiting = HashMap<String, Job>() // chờ một lần thử lại

    // Đoạn đã lỗi một lần: lỗi lần nữa thì đánh dấu thất bại.
    private val retried = HashSet<String>()

    // Tăng mỗi lần huỷ; kết quả mang số cũ thì bỏ qua.
    private var gen = 0

    init {
        scope.launch {
            for (cmd in inbox) handle(cmd)
        }
    }

    private fun handle(cmd: Cmd) {
        when (cmd) {
            is Cmd.Begin -> {
                cancelAll()
                latest = emptyList()
                skipped = emptySet()
                items.clear()
                target = cmd.target
                stopped = false
            }
            is Cmd.Clear -> {
                cancelAll()
                latest = emptyList()
                skipped = emptySet()
                items.clear()
                target = null
                stopped = false
            }
            is Cmd.Target -> {
                // This returns before schedule and the state publish, so a repeated target while
                // running changes nothing.
                if (cmd.target == target && !stopped) return
                cancelAll()
                items.clear()
                target = cmd.target
                stopped = false
                // Chỉ dịch lại TRANSLATE_BACKLOG đoạn cuối.
                // Example: with 10 latest paragraphs, a target change skips the first 7 and
                // retranslates only the last 3.
                skipped = latest.dropLast(TRANSLATE_BACKLOG).map { it.id }.toSet()
            }
            is Cmd.Paragraphs -> {
                latest = cmd.list
                val live = cmd.list.mapTo(HashSet()) { it.id }
                // Jobs still running for removed ids keep going; their Finished then lands in the
                // branch that drops missing ids.
                items.keys.retainAll(live)
                pending.retainAll(live)
            }
            is Cmd.Finished -> {
                // Kết quả của chuyến cũ thì bỏ.
                if (cmd.gen != gen) return
                running.remove(cmd.id)
                val err = cmd.result.exceptionOrNull()
                // A success with blank text yields an empty ok, so it skips the Done branch and is
                // handled by the retry branches like an error.
                val ok = cmd.result.getOrNull()?.trim().orEmpty()
                when {
                    // Đoạn không còn trong bản mới.
                    latest.none { it.id == cmd.id } -> {
                        retried.remove(cmd.id)
                    }
                    err == null && ok.isNotEmpty() -> {
                        retried.remove(cmd.id)
                        items[cmd.id] = LiveTranslation(cmd.source, TranslationState.Done, ok)
                    }
                    err != null && stopsTranslation(err) -> {
                        stop()
                        onStatus(err)
                    }
                    // Lỗi lần đầu: thử lại sau retryDelayMs.
                    !retried.contains(cmd.id) -> {
                        retried.add(cmd.id)
                        // The generation is captured so that a Retry sent after a later cancelAll
                        // is ignored.
                        val g = gen
                        waiting[cmd.id] = scope.launch {
                            delay(retryDelayMs)
                            inbox.trySend(Cmd.Retry(g, cmd.id))
                        }
                    }
                    // Lỗi lần hai: đánh dấu thất bại.
                    else -> {
                        retried.remove(cmd.id)
                        items[cmd.id] = LiveTranslation(cmd.source, TranslationState.Failed)
                    }
                }
            }
            is Cmd.Retry -> {
                if (cmd.gen != gen) return
                // Only a Retry whose wait job is still registered goes on, so each wait yields at
                // most one requeue.
                if (waiting.remove(cmd.id) == null) return
                // Đoạn còn trong bản mới thì đưa lên đầu hàng đợi.
                if (latest.any { it.id == cmd.id }) pending.addFirst(cmd.id)
            }
        }
        schedule()
        _state.value = TranslateUi(target, items.toMap(), stopped)
    }

    private fun schedule() {
        val t = target ?: return
        if (stopped) return
        for (p in latest) {
            // Skipped ids stay out until cancelAll or a new Begin or Clear resets skipped.
            if (p.id in skipped || p.text.isBlank()) continue
            if (p.id in pending || p.id in running || p.id in waiting) continue
            val had = items[p.id]
            // This holds for Done, Failed and Working entries alike, so a Failed paragraph is
            // tried again only after its text changes.
            if (had?.source == p.text) continue // còn nguyên văn thì bỏ qua
            // Văn bản đổi: tính lại lượt thử lại.
            if (had != null) retried.remove(p.id)
            // copy keeps the earlier translated text, so the entry can show the old translation
            // while marked Working.
            items[p.id] = (had ?: LiveTranslation(p.text, TranslationState.Working))
                .copy(source = p.text, state = TranslationState.Working)
            pending.addLast(p.id)
        }
        while (running.size < TRANSLATE_PARALLEL && pending.isNotEmpty()) {
            val id = pending.removeFirst()
            val idx = latest.indexOfFirst { it.id == id }
            // An id whose paragraph vanished from latest is dropped from items and not started.
            if (idx < 0) {
                items.remove(id)
                continue
            }
            val p = latest[idx]
            // Bối cảnh: phần cuối của đoạn trước, nếu không trống.
            val ctx = latest.getOrNull(idx - 1)?.text?.takeLast(TRANSLATE_PREVIOUS_CHARS)?.takeIf { it.isNotBlank() }
            val g = gen
            items[id] = (items[id] ?: LiveTranslation(p.text, TranslationState.Working))
                .copy(source = p.text, state = TranslationState.Working)
            running[id] = scope.launch {
                val out = try {
                    // Only the first TRANSLATE_MAX_CHARS chars are sent, but the full text goes into
                    // Finished as source so the comparison in schedule matches.
                    Result.success(translate(p.text.take(TRANSLATE_MAX_CHARS), t, ctx))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled job never posts a Finished result.
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                inbox.trySend(Cmd.Finished(g, id, p.text, out))
            }
        }
    }

    // Called when stopsTranslation accepts an error; after it, schedule does nothing until Begin,
    // Clear or Target resets stopped.
    private fun stop() {
        cancelAll()
        stopped = true
        // Giữ bản dịch đã có; đoạn đang dịch mà chưa có chữ thì bỏ.
        val kept = items.filterValues { it.state != TranslationState.Working || it.text.isNotEmpty() }
            .mapValues { (_, t) -> if (t.state == TranslationState.Working) t.copy(state = TranslationState.Done) else t }
        items.clear()
        items.putAll(kept)
    }

    private fun cancelAll() {
        // Incrementing gen makes every Finished or Retry already queued with the old number a
        // no-op in handle.
        gen++
        running.values.forEach { it.cancel() }
        running.clear()
        waiting.values.forEach { it.cancel() }
        waiting.clear()
        pending.clear()
        // Clearing retried gives every paragraph a fresh single retry after any reset.
        retried.clear()
    }
}
