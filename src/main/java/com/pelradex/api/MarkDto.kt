package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A mark with its [kind], a millisecond timestamp serialized as `at_ms`,
 *  and optional [text]. */
@Serializable
data class MarkDto(
    val kind: String,
    @SerialName("at_ms") val atMs: Long,
    val text: String? = null,
)
