/*
 * Immutable home-screen state. A default instance is not loaded and not offline, with an empty
 * query and no folder.
 */
package com.pelradex

import com.pelradex.api.Recording

data class HomeUi(
    val remote: List<Recording> = emptyList(),
    val query: String = "",
    val folder: String? = null,
    val loaded: Boolean = false,
    val offline: Boolean = false,
)
