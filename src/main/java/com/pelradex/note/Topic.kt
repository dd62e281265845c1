/*
 * Serializable topic covering startMs to endMs, with a title and bullet points.
 */
package com.pelradex.note

import kotlinx.serialization.Serializable

@Serializable
data class Topic(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val bullets: List<String>,
)
