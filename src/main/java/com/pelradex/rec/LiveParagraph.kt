package com.pelradex.rec

/** Абзац live-транскрипции с состоянием его сводки. */
data class LiveParagraph(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val summaryState: SummaryState = SummaryState.None,
    val title: String = "",
    val bullets: List<String> = emptyList(),
)
