/*
 * Serializable result with two optional strings; their null defaults let either field be absent
 * when decoded.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class EditResult(
    val summary: String? = null,
    val undone: String? = null,
)
