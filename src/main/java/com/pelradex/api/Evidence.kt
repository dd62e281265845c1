package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One evidence reference: a segment range, its time span and an optional quote.
 */
@Serializable
data class Evidence(
    @SerialName("seg_start") val segStart: Int,
    @SerialName("seg_end") val segEnd: Int,
    @SerialName("start_ms") val startMs: Long,
    @SerialName("end_ms") val endMs: Long,
    val quote: String? = null,
)
