/*
 * Holds one recording as kotlinx.serialization decodes it, mapping snake_case JSON keys to
 * camelCase properties through @SerialName.
 */
package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, kind, status and progress lack defaults, so decoding fails when any of them is absent.
 * Every other field falls back to null, false, zero or an empty list when its key is missing.
 */
@Serializable
data class Recording(
    val id: String,
    val kind: String,
    val title: String? = null,
    val status: String,
    val progress: String,
    @SerialName("transcript_ready") val transcriptReady: Boolean = false,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    @SerialName("eta_at") val etaAt: String? = null,
    @SerialName("template_id") val templateId: String? = null,
    @SerialName("review_count") val reviewCount: Int = 0,
    val error: RecError? = null,
    val speakers: List<Speaker> = emptyList(),
    @SerialName("safe_to_delete") val safeToDelete: Boolean = false,
    @SerialName("ended_at") val endedAt: String? = null,
    val folder: String? = null,
    val context: String? = null,
    val memo: String? = null,
    val snippet: String? = null,
    @SerialName("snippet_ms") val snippetMs: Long? = null,
)
