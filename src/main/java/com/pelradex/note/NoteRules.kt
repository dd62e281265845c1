/*
 * Lists the document language codes with labels from tr, rebuilt on every access; docLanguageLabel
 * treats null as "ko" and falls back to the Korean label for unknown codes.
 */
package com.pelradex.note

import com.pelradex.tr

val DOC_LANGUAGES: List<Pair<String, String>>
    get() = listOf(
        "ko" to tr("한국어", "Korean"),
        "en" to tr("영어", "English"),
        "ja" to tr("일본어", "Japanese"),
    )

/** code → 표시 이름. */
fun docLanguageLabel(code: String?) = DOC_LANGUAGES.firstOrNull { it.first == (code ?: "ko") }?.second ?: tr("한국어", "Korean")
