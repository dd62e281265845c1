/*
 * Serializable record with a required id, where snake_case JSON keys map through SerialName and
 * absent optional fields default to false, null or empty.
 */
package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: String,
    @SerialName("can_upload") val canUpload: Boolean = false,
    val live: Boolean = false,
    val consent: Consent? = null,
    @SerialName("doc_language") val docLanguage: String? = null,
    val vocabulary: List<String> = emptyList(),
)
