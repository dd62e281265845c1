package com.pelradex.api

import kotlinx.serialization.Serializable

/** Answer text plus its supporting evidence. */
@Serializable
data class AskAnswer(
    val answer: String,
    val evidence: List<Evidence> = emptyList(),
)
