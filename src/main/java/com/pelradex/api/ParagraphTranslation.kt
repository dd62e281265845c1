package com.pelradex.api

import kotlinx.serialization.Serializable

/**
 * Result of one paragraph translation. `target` is the target language and `model` the model
 * that produced it, if known.
 */
@Serializable
data class ParagraphTranslation(
  val text: String = "",
  val target: String = "",
  val model: String? = null,
)
