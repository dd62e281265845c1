/*
 * Turns live transcript messages into new LiveUi copies: with() drops unusable or repeated
 * messages, keeps partials aside, and appends final lines to the open paragraph after
 * shouldCloseBefore decides whether closeOpen must close it first. joinLines gives the text used
 * for length checks and display.
 */
package com.pelradex.rec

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
    if (!m.final) return copy(partial = m.text, partialId = m.id)
    // A final whose id is among the last RECENT_IDS accepted is ignored, so a resent final is not
    // appended twice.
    if (m.id in recentIds) return this
    val line = LiveLine(m.id, m.text, m.startMs, m.endMs)
    val closing = if (shouldCloseBefore(open, line)) closeOpen(force = true) else this
    val next = closing.copy(open = closing.open + line, recentIds = (recentIds + m.id).takeLast(RECENT_IDS))
    // A partial belonging to a different line stays visible.
    return if (partialId != null && partialId != m.id) next else next.copy(partial = "")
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
