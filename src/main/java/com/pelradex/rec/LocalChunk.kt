package com.pelradex.rec

import kotlinx.serialization.Serializable

/** A recorded local segment. */
@Serializable
data class LocalChunk(val seq: Int, val bytes: Long, val durationMs: Long, val stored: Boolean = false)
