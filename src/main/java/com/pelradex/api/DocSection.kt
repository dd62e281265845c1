/*
 * Serializable document section; absent columns decode as null and absent items as an empty list.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class DocSection(
    val key: String,
    val title: String,
    val type: String,
    val columns: List<String>? = null,
    val items: List<DocItem> = emptyList()
)
