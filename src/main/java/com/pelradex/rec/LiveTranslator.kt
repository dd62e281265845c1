/*
 * Holds live-translation limits and the selectable target languages, maps a code to its label, and
 * decides which failures must stop translation.
 */
package com.pelradex.rec

import com.pelradex.tr
import com.pelradex.api.ApiException
import com.pelradex.api.needsLogin

const val TRANSLATE_BACKLOG = 3
internal const val TRANSLATE_PARALLEL = 2     // 동시에 보내는 번역 요청 수
internal const val TRANSLATE_MAX_CHARS = 8000
internal const val TRANSLATE_RETRY_MS = 3000L

/** 문맥으로 넘기는 앞 내용의 최대 글자 수. */
internal const val TRANSLATE_PREVIOUS_CHARS = 1500

/**
 * A getter, so the list and its tr labels are rebuilt on every read.
 */
val TRANSLATE_LANGUAGES: List<Pair<String, String>>
    get() = listOf(
        "ko" to tr("한국어", "Korean"),
        "en" to tr("영어", "English"),
        "ja" to tr("일본어", "Japanese"),
        "zh" to tr("중국어(간체)", "Chinese (Simplified)"),
        "es" to tr("스페인어", "Spanish"),
        "fr" to tr("프랑스어", "French"),
        "de" to tr("독일어", "German"),
        "vi" to tr("베트남어", "Vietnamese"),
    )

/**
 * Unknown codes fall back to the code itself, and null to an empty string.
 */
fun translateLabel(code: String?): String = TRANSLATE_LANGUAGES.firstOrNull { it.first == code }?.second ?: (code ?: "")

/**
 * 번역을 멈춰야 하는 실패인지 — 동의가 필요하거나 다시 로그인해야 하는 경우다.
 */
fun stopsTranslation(e: Throwable): Boolean =
    e is ApiException &&
        (e.code == "consent_required" || e.needsLogin)
