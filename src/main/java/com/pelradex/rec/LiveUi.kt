/*
 * Immutable live-view state; the transcriber functions return updated copies. isEmpty ignores
 * status, so it is true under any status while no text is shown.
 */
package com.pelradex.rec

data class LiveUi(
    val status: LiveStatus = LiveStatus.Off,
    val paragraphs: List<LiveParagraph> = emptyList(),
    val open: List<LiveLine> = emptyList(),
    // 아직 확정되지 않은 자막. 확정되면 지워진다.
    val partial: String = "",
    val partialId: String? = null,
    /** Audio offset where the pending partial starts; null without a partial. */
    val partialStartMs: Long? = null,
    val recentIds: List<String> = emptyList(),
) {
    val openText: String get() = joinLines(open)
    val isEmpty: Boolean get() = paragraphs.isEmpty() && open.isEmpty() && partial.isEmpty()
}
