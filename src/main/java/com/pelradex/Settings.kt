package com.pelradex

import kotlinx.serialization.Serializable

/** User-tunable settings. */
@Serializable
data class Settings(
    val deviceId: String,
    val baseUrl: String,
    val chunkSeconds: Int = 600,
    val theme: String = "system",
    // On by default.
    val liveFirst: Boolean = true,
    // Default recording kind.
    val kind: String = "lecture",
    // Keep the screen on while recording; off by default.
    val keepAwake: Boolean = false,
    // The account email the signup consents are bound to; null until given.
    val signupConsentEmail: String? = null,
    // Show the Developer menu; off by default.
    val devMenu: Boolean = false,
    // Live-transcript translation — off by default. [translateTo] is the target
    // language for it.
    val translate: Boolean = false,
    val translateTo: String = "en",
    // UI language override, or "system" to follow the OS.
    val language: String = "system",
)
