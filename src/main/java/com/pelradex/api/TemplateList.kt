/*
 * Serializable wrapper carrying TemplateInfo entries under a templates field.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable data class TemplateList(
    val templates: List<TemplateInfo>,
)
