package com.pelradex.api

import kotlinx.serialization.Serializable

/** Where one chunk's bytes go: a URL and the headers the PUT must carry. */
@Serializable
data class UploadTarget(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)
