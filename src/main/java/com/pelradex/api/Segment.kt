package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One transcript segment: its index, time span in the recording, speaker and text. */
@Serializable
data class Segment(
    val idx: Int,
    @SerialName("start_ms") val startMs: Long,
    @SerialName("end_ms") val endMs: Long,
    @SerialName("speaker_id") val speakerId: String? = null,
    val text: String = "",
)
