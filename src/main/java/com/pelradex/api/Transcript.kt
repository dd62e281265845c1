package com.pelradex.api

import kotlinx.serialization.Serializable

/** A recording's transcript: its segments in order and the speakers they name. */
@Serializable
data class Transcript(
    val segments: List<Segment> = emptyList(),
    val speakers: List<Speaker> = emptyList(),
)
