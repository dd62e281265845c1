package com.pelradex.rec

/**
 * Result of importing an existing audio file.
 */
data class PickedAudio(
    val name: String,
    val ext: String,
    val contentType: String,
    val bytes: Long,
    val durationMs: Long,
)
