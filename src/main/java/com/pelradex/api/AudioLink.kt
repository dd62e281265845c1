package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Audio URL with an optional duration in milliseconds. */
@Serializable
data class AudioLink(
    val url: String,
    @SerialName("duration_ms") val durationMs: Long? = null,
)
