/*
 * The stand-in for speech recognition and AI writing. Nothing here understands speech or
 * language: every text is computed from what the server received (chunk count, lengths and byte
 * counts, PCM loudness per second, bookmarks and their texts, the note's context, the words of a
 * question or paragraph) and says so plainly. No fixed sample text is ever returned.
 */
package com.pelradex.stubs

import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** What the server knows about one uploaded chunk. */
class ChunkInfo(val seq: Int, val bytes: Long, val durationMs: Long) {
    /** The length used for times: the reported one, or one guessed from the size (about 16 kbit/s). */
    val spanMs: Long get() = if (durationMs > 0) durationMs else maxOf(1000L, bytes / 2)
}

/** The note's input to the writer. */
class NoteInput(
    val title: String?,
    val kind: String,
    val context: String?,
    val chunks: List<ChunkInfo>,
    val marks: List<MarkDto>,
)

object Writer {
    private const val PART_MS = 10_000L

    fun clock(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    /** One segment per ten seconds (or less) of each chunk; a bookmark's text joins its segment. */
    fun transcript(n: NoteInput, ko: Boolean): TranscriptDto {
        val segs = mutableListOf<SegmentDto>()
        val speakers = if (n.chunks.size > 1) 2 else 1
        val total = n.chunks.sumOf { it.spanMs }
        var t = 0L
        for (c in n.chunks) {
            val d = c.spanMs
            val parts = ((d + PART_MS - 1) / PART_MS).toInt()
            for (i in 0 until parts) {
                val s = t + i * d / parts
                val e = t + (i + 1) * d / parts
                val share = c.bytes * (i + 1) / parts - c.bytes * i / parts
                var text = if (ko) "조각 ${c.seq + 1}의 ${i + 1}/$parts 구간(${clock(s)}–${clock(e)})에 ${share}바이트가 들어왔습니다."
                else "Chunk ${c.seq + 1}, part ${i + 1} of $parts (${clock(s)}–${clock(e)}), carried $share bytes."
                val notes = n.marks.filter { m -> !m.text.isNullOrBlank() && m.atMs.coerceIn(0, total - 1) in s until e }
                for (m in notes) text += (if (ko) " 메모: " else " Note: ") + m.text!!.trim()
                segs += SegmentDto(segs.size, s, e, "S${c.seq % speakers + 1}", text)
            }
            t += d
        }
        return TranscriptDto(segs, (1..speakers).map { SpeakerDto("S$it", if (ko) "화자 $it" else "Speaker $it") })
    }

    /** To-dos: each bookmark text becomes an open to-do; a bookmark without text, a suggestion to listen again. */
    fun todos(recordingId: String, marks: List<MarkDto>, ko: Boolean, newId: () -> String): List<TodoDto> =
        marks.map { m ->
            val text = m.text?.trim().orEmpty()
            if (text.isNotEmpty()) TodoDto(newId(), recordingId, text, ownerNeedsReview = true, status = "open")
            else TodoDto(
                newId(), recordingId,
                if (ko) "${clock(m.atMs)} 지점 다시 듣기" else "Listen again at ${clock(m.atMs)}",
                status = "suggested",
            )
        }

    /** The document for [template]: a prose overview only, or overview + chunks + actions/quotes. */
    fun document(
        id: String, version: Int, n: NoteInput, t: TranscriptDto, template: TemplateDto,
        todos: List<TodoDto>, ko: Boolean,
    ): DocumentDto {
        fun tr(k: String, e: String) = if (ko) k else e
        val total = n.chunks.sumOf { it.spanMs }
        val bytes = n.chunks.sumOf { it.bytes }
        val names = t.speakers.associate { it.id to it.name }
        fun segAt(ms: Long) = t.segments.lastOrNull { it.startMs <= ms } ?: t.segments.firstOrNull()
        fun ev(from: SegmentDto?, to: SegmentDto? = from) =
            if (from == null || to == null) emptyList()
            else listOf(EvidenceDto(from.idx, to.idx, from.startMs, to.endMs, from.text))

        var overview = tr(
            "${clock(total)} 분량의 녹음으로, 조각 ${n.chunks.size}개에 ${bytes}바이트가 올라왔습니다. " +
                "전사 구간 ${t.segments.size}개, 화자 ${t.speakers.size}명, 책갈피 ${n.marks.size}개입니다.",
            "A ${clock(total)} recording in ${n.chunks.size} chunks, $bytes bytes uploaded: " +
                "${t.segments.size} transcript segments, ${t.speakers.size} speakers, ${n.marks.size} bookmarks.",
        )
        if (!n.context.isNullOrBlank()) overview += tr(" 맥락: “${n.context.trim()}”.", " Context: “${n.context.trim()}”.")
        val summary = DocItemDto("sum", type = "prose", kind = "summary", text = overview, evidence = ev(t.segments.firstOrNull(), t.segments.lastOrNull()))

        // Chunks with less than half the average bytes per second are marked as a guess.
        val avg = if (total > 0) bytes * 1000.0 / total else 0.0
        val chunkItems = mutableListOf<DocItemDto>()
        var start = 0L
        for (c in n.chunks) {
            val end = start + c.spanMs
            val bps = c.bytes * 1000 / c.spanMs
            val quiet = n.chunks.size > 1 && bps < avg / 2
            val segs = t.segments.filter { it.startMs >= start && it.startMs < end }
            chunkItems += DocItemDto(
                "chunk-${c.seq}", groupTitle = tr("조각 ${c.seq + 1} · ${clock(start)}–${clock(end)}", "Chunk ${c.seq + 1} · ${clock(start)}–${clock(end)}"),
                type = "grouped", kind = "point",
                text = tr("${c.bytes}바이트, 초당 ${bps}바이트", "${c.bytes} bytes, $bps bytes a second"),
                speaker = segs.firstOrNull()?.speakerId?.let { names[it] },
                evidence = ev(segs.firstOrNull(), segs.lastOrNull()),
                needsReview = quiet, reviewReasons = if (quiet) listOf("guess") else emptyList(),
            )
            n.marks.forEachIndexed { i, m ->
                if (m.atMs.coerceAtMost(total - 1) !in start until end) return@forEachIndexed
                val s = segAt(m.atMs)
                val missing = m.atMs > total
                chunkItems += DocItemDto(
                    "mark-$i", groupTitle = chunkItems.last().groupTitle, type = "grouped", kind = "mark",
                    text = m.text?.trim()?.ifEmpty { null } ?: tr("${clock(m.atMs)} 지점 책갈피", "Bookmark at ${clock(m.atMs)}"),
                    fields = JsonObject(mapOf("label" to JsonPrimitive(if (m.text.isNullOrBlank()) tr("책갈피", "Bookmark") else tr("메모", "Memo")))),
                    speaker = s?.speakerId?.let { names[it] },
                    evidence = if (missing) emptyList() else ev(s),
                    needsReview = missing, reviewReasons = if (missing) listOf("no_evidence") else emptyList(),
                )
            }
            start = end
        }

        val sections = if (template.id.endsWith("_prose")) {
            listOf(DocSectionDto("summary", tr("요약", "Summary"), "prose",
                items = listOf(summary) + chunkItems.map { it.copy(type = "prose", groupTitle = null, text = "${it.groupTitle ?: ""}: ${it.text}".removePrefix(": ")) }))
        } else {
            val last = if (n.kind == "lecture") {
                DocSectionDto("quotes", tr("메모", "Notes"), "quote", items = n.marks.withIndex()
                    .filter { !it.value.text.isNullOrBlank() }
                    .map { (i, m) -> DocItemDto("quote-$i", type = "quote", kind = "quote", text = m.text!!.trim(), speaker = segAt(m.atMs)?.speakerId?.let { names[it] }, evidence = ev(segAt(m.atMs))) })
            } else {
                DocSectionDto("actions", tr("할 일", "Action items"), "action", items = todos.map { td ->
                    DocItemDto(
                        "act-${td.id}", type = "action", kind = "todo", text = td.text,
                        fields = JsonObject(listOfNotNull(td.owner?.let { "owner" to JsonPrimitive(it) }, td.dueRaw?.let { "due_raw" to JsonPrimitive(it) }).toMap()),
                        needsReview = td.owner == null, reviewReasons = if (td.owner == null) listOf("owner_unverified") else emptyList(),
                    )
                })
            }
            listOf(
                DocSectionDto("summary", tr("요약", "Summary"), "prose", items = listOf(summary)),
                DocSectionDto("chunks", tr("조각별 내용", "By chunk"), "grouped", items = chunkItems),
                last,
            )
        }
        val title = n.title?.takeIf { it.isNotBlank() }
            ?: tr("${if (n.kind == "lecture") "강의" else "회의"} ${clock(total)}", "${if (n.kind == "lecture") "Lecture" else "Meeting"} ${clock(total)}")
        return withCount(DocumentDto(
            id, version,
            DocHeaderDto(title, n.kind, attendees = if (n.kind == "meeting") t.speakers.map { it.name } else emptyList()),
            TemplateRefDto(template.id, template.name),
            sections = sections,
        ))
    }

    fun withCount(d: DocumentDto) = d.copy(reviewCount = d.sections.sumOf { s -> s.items.count { it.needsReview } })

    /** Finds the question's words in the transcript; up to four segments are the evidence. */
    fun answer(question: String, t: TranscriptDto, ko: Boolean): AskAnswerDto {
        val words = question.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }.distinct()
        val hits = t.segments
            .map { s -> s to words.count { s.text.lowercase().contains(it) } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        val found = words.filter { w -> hits.any { it.first.text.lowercase().contains(w) } }
        val quoted = (if (found.isEmpty()) words else found).joinToString(", ") { "“$it”" }
        val answer = when {
            words.isEmpty() -> if (ko) "질문에서 찾을 낱말을 얻지 못했습니다." else "The question has no words to look for."
            hits.isEmpty() -> if (ko) "질문의 낱말 $quoted 은(는) 전사 구간 ${t.segments.size}개 어디에도 없습니다."
                else "None of the question's words $quoted appear in the ${t.segments.size} transcript segments."
            else -> {
                val first = hits.first().first
                if (ko) "질문의 낱말 $quoted 이(가) 전사 구간 ${hits.size}개에 나옵니다. 가장 많이 겹치는 구간은 ${clock(first.startMs)}에 시작합니다."
                else "The question's words $quoted appear in ${hits.size} transcript segments; the best match starts at ${clock(first.startMs)}."
            }
        }
        return AskAnswerDto(answer, hits.take(4).map { (s, _) -> EvidenceDto(s.idx, s.idx, s.startMs, s.endMs, s.text) })
    }

    /** A live paragraph's "summary": its first words as the title, its first sentences and its size. */
    fun summary(text: String): ParagraphSummaryDto {
        val ko = text.any { it in '가'..'힣' }
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        val title = words.take(5).joinToString(" ").trimEnd('.', ',', '!', '?') + if (words.size > 5) "…" else ""
        val sentences = text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        val bullets = sentences.take(3).map { if (it.length > 80) it.take(79) + "…" else it } +
            (if (ko) "${words.size}어절, ${text.length}자" else "${words.size} words, ${text.length} characters")
        return ParagraphSummaryDto(title, bullets)
    }

    /** No translation happens: the text comes back marked with its target language. */
    fun translation(text: String, target: String) = ParagraphTranslationDto("[$target] $text", target, "stub-echo")
}

/**
 * Live "recognition" of 16 kHz mono 16-bit PCM: each second's loudness (dBFS) is measured; loud
 * seconds make a line (partials as it grows, a final after five seconds or at a quiet second),
 * quiet seconds make nothing. Times count from the session's `offset_ms`.
 */
class LiveLines(private val offsetMs: Long, private val ko: Boolean) {
    private var pending = ByteArray(0)
    private var doneMs = 0L
    private var lineStart = -1L
    private var lineEnd = 0L
    private val levels = mutableListOf<Int>()

    fun feed(pcm: ByteArray): List<LiveMessageDto> {
        pending += pcm
        val out = mutableListOf<LiveMessageDto>()
        while (pending.size >= SECOND) {
            out += second(pending.copyOfRange(0, SECOND))
            pending = pending.copyOfRange(SECOND, pending.size)
        }
        return out
    }

    /** The client sent `end`: the rest of the audio (a tenth of a second or more) and the open line. */
    fun finish(): List<LiveMessageDto> {
        val out = mutableListOf<LiveMessageDto>()
        if (pending.size >= SECOND / 10) out += second(pending)
        pending = ByteArray(0)
        return out + close()
    }

    private fun second(b: ByteArray): List<LiveMessageDto> {
        val start = offsetMs + doneMs
        doneMs += b.size / BYTES_PER_MS
        val db = dbfs(b)
        if (db == null || db < QUIET_DB) return close()
        if (lineStart < 0) lineStart = start
        lineEnd = offsetMs + doneMs
        levels += db
        return if (levels.size >= 5) close() else listOf(message(final = false))
    }

    private fun close(): List<LiveMessageDto> {
        if (levels.isEmpty()) return emptyList()
        val m = message(final = true)
        levels.clear()
        lineStart = -1
        return listOf(m)
    }

    private fun message(final: Boolean): LiveMessageDto {
        val span = "${Writer.clock(lineStart)}–${Writer.clock(lineEnd)}"
        val text = if (ko) "$span 소리, 크기 ${levels.joinToString(", ")} dBFS."
        else "Sound $span, loudness ${levels.joinToString(", ")} dBFS."
        return LiveMessageDto("transcript", "L$lineStart", text, lineStart, lineEnd, final)
    }

    private fun dbfs(b: ByteArray): Int? {
        var sum = 0.0
        val n = b.size / 2
        if (n == 0) return null
        for (i in 0 until n) {
            val s = ((b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8)).toShort().toDouble()
            sum += s * s
        }
        val rms = sqrt(sum / n)
        return if (rms < 1.0) null else Math.round(20 * log10(rms / 32768.0)).toInt()
    }

    companion object {
        const val BYTES_PER_MS = 32
        const val SECOND = 32_000
        const val QUIET_DB = -50
    }
}
