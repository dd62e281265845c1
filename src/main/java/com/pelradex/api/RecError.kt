/*
 * Serializable error record; stage and message both default to null when absent from input.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class RecError(
    val stage: String? = null,
    val message: String? = null,
)
