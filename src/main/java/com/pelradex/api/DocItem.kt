/*
 * Models one document item for kotlinx.serialization JSON, with evidence, review flags and a lock
 * state.
 */
package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, type, kind and text are required; missing keys take the defaults below.
 */
@Serializable
data class DocItem(
    val id: String,
    @SerialName("group_title") val groupTitle: String? = null,
    val type: String,
    val kind: String,
    val text: String,
    val fields: JsonObject = JsonObject(emptyMap()),
    val speaker: String? = null,
    val evidence: List<Evidence> = emptyList(),
    @SerialName("needs_review") val needsReview: Boolean = false,
    @SerialName("review_reasons") val reviewReasons: List<String> = emptyList(),
    val locked: Boolean = false,
)
