/*
 * Holds the UI language as Compose state, so composition that reads it through tr updates when it
 * changes. It also maps a stored setting plus the device language to "ko" or "en".
 */
package com.pelradex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whole-app UI language. Localizes the static chrome — buttons, settings labels,
 * tab names, dialogs — through `tr(...)` at the point of use.
 */
object I18n {
    /** Effective language code ("ko" or "en") the UI renders in. */
    var lang: String by mutableStateOf("ko")

    /**
     * Any value other than "en", including the "ko" default, renders Korean.
     */
    val isEnglish: Boolean get() = lang == "en"

    /**
     * Resolve the stored setting against the device language. Any setting other than
     * "ko" or "en" follows the device.
     *
     * Maps to English unless the device is Korean.
     */
    fun resolve(setting: String, deviceLanguage: String): String = when (setting) {
        "ko" -> "ko"
        "en" -> "en"
        else -> if (deviceLanguage.trim().lowercase().startsWith("ko")) "ko" else "en"
    }
}
