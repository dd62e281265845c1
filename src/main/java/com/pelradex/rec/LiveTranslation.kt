/*
 * Pairs a source text with its translation state and translated text.
 */
package com.pelradex.rec

data class LiveTranslation(
    val source: String,
    val state: TranslationState,
    /** 번역문. 아직 없으면 비어 있다. */
    val text: String = "",
)
