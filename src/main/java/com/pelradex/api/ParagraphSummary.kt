package com.pelradex.api

import kotlinx.serialization.Serializable

/** Summary of a paragraph: a title and its bullet points. */
@Serializable
data class ParagraphSummary(
  val title: String = "",
  val bullets: List<String> = emptyList(),
)
