/*
 * Serializable template reference holding only id and name, without TemplateInfo's kind or scope.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable data class TemplateRef(
    val id: String,
    val name: String,
)
