package com.pelradex.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Error detail; every field falls back to a default when absent. */
@Serializable
data class ErrorDetail(
    val code: String = "unknown",
    val message: String = "",
    val missing: List<Int> = emptyList(),
    val extra: JsonElement? = null,
)
