/*
 * Serializable record of one local recording, its chunks and marks, with totals derived from the
 * chunk list.
 */
package com.pelradex.rec

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class LocalRecording(
    val clientId: String,
    val kind: String,
    val startedAt: String,
    val endedAt: String? = null,
    val title: String? = null,
    val serverId: String? = null,
    val chunks: List<LocalChunk> = emptyList(),
    val marks: List<LocalMark> = emptyList(),
    val lastError: String? = null,
    val folder: String? = null,
    val context: String? = null,
    val source: String = "mic",
    val fileExt: String? = null,
    val contentType: String? = null,
) {
    /**
     * Recomputed on every read; an empty chunk list gives 0.
     */
    val durationMs: Long get() = chunks.sumOf { it.durationMs }
    val storedCount: Int get() = chunks.count { it.stored }
}
