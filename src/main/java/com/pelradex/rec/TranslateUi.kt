package com.pelradex.rec

/** Translation state: target language, translations keyed by id, and whether it was stopped. */
data class TranslateUi(
    val target: String? = null,
    val items: Map<String, LiveTranslation> = emptyMap(),
    val stopped: Boolean = false,
)
