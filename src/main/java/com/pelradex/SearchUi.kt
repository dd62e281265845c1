package com.pelradex

import com.pelradex.api.Recording

/** The UI-side search state. */
data class SearchUi(
    val query: String = "",
    val scope: String = "all",
    val results: List<Recording> = emptyList(),
    val searching: Boolean = false,
)
