/*
 * Serializable document with a header, a template reference and its sections.
 */
package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent review_count or sections decode to 0 and an empty list.
 */
@Serializable
data class Document(
    val id: String,
    val version: Int,
    val header: DocHeader,
    val template: TemplateRef,
    @SerialName("review_count") val reviewCount: Int = 0,
    val sections: List<DocSection> = emptyList()
)
