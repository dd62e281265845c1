package com.pelradex.api

import kotlinx.serialization.Serializable

/** The head of a document: title, kind, place and attendees. */
@Serializable
data class DocHeader(
    val title: String? = null,
    val kind: String? = null,
    val place: String? = null,
    val attendees: List<String> = emptyList(),
)
