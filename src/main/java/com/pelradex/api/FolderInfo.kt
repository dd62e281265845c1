/*
 * Serializable folder entry with a name and a count defaulting to zero when absent.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class FolderInfo(
    val name: String,
    val count: Int = 0,
)
