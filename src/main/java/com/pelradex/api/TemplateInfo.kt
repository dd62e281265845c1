/*
 * Serializable template record; scope may be omitted when decoding and defaults to null.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable data class TemplateInfo(
    val id: String,
    val kind: String,
    val name: String,
    val scope: String? = null,
)
