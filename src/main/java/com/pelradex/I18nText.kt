/*
 * Helpers that turn the current I18n language into display strings. They choose between paired
 * Korean and English literals, label the language setting values, give built-in templates English
 * names and format counts with units. Each helper reads I18n.isEnglish when called, so results
 * follow the latest language.
 */
package com.pelradex

/** Setting values; their display labels come from [uiLanguageLabel]. */
val UI_LANGUAGES = listOf("system", "ko", "en")

/**
 * Any code other than "ko" or "en", such as "system", gets the localized device-language label.
 * The two languages keep their own names in every UI language.
 */
fun uiLanguageLabel(code: String): String = when (code) {
    "ko" -> "한국어"
    "en" -> "English"
    else -> tr("기기 언어", "Device language")
}

/**
 * English names for the built-in templates, keyed by template id. Display-only:
 * templates without an id or without an entry show their own name.
 */
val BUILTIN_TEMPLATE_EN = mapOf(
    "tpl_meeting_general" to "General meeting notes",
    "tpl_meeting_weekly" to "Weekly / recurring meeting",
    "tpl_meeting_prose" to "Prose summary",
    "tpl_lecture_summary" to "Key-points notes",
    "tpl_lecture_cornell" to "Cornell notes",
    "tpl_lecture_prose" to "Prose summary",
    "tpl_meeting_onepage" to "One-page document",
    "tpl_lecture_onepage" to "One-page document",
    "tpl_lecture_topics" to "Lecture notes (by topic)",
    "tpl_meeting_ir" to "IR / pitch",
    "tpl_meeting_shareholders" to "Shareholders' meeting",
    "tpl_meeting_sales" to "Sales meeting",
    "tpl_meeting_hiring" to "Job interview",
    "tpl_meeting_user_interview" to "User interview",
    "tpl_meeting_one_on_one" to "1:1 meeting",
    "tpl_meeting_coffee" to "Coffee chat",
    "tpl_meeting_blog" to "Blog post",
    "tpl_lecture_blog" to "Blog post",
)

/**
 * In Korean this always returns the stored name. In English an id such as "tpl_meeting_ir" gives
 * "IR / pitch", while a null or unlisted id falls back to name.
 */
fun templateName(id: String?, name: String): String =
    if (I18n.isEnglish && id != null) BUILTIN_TEMPLATE_EN[id] ?: name else name

/** Picks the Korean or English string for the current UI language. */
fun tr(ko: String, en: String): String = if (I18n.isEnglish) en else ko

/**
 * A count plus its unit, where the unit changes with the number: [one] for exactly 1,
 * otherwise [many] (by default [one] with an "s" appended).
 */
fun plural(n: Number, one: String, many: String = one + "s"): String =
    "$n ${if (n.toLong() == 1L) one else many}"
