/*
 * Declares what each platform must supply: a chunk recorder, microphone permission, base URL,
 * files root and upload scheduling. Every other member has a default, so a platform that overrides
 * nothing gets in-memory credentials, no audio file import, "ko" as language, sharing calls that
 * do nothing and an empty version.
 */
package com.pelradex.rec

import com.pelradex.auth.MemorySecureStore
import com.pelradex.auth.SecureStore

/**
 * Per-platform capability surface.
 */
interface Platform {
    /** Where this device stores server-API credentials (see [SecureStore]). */
    val secureStore: SecureStore get() = MemorySecureStore()

    val recorder: ChunkRecorder
    /**
     * Suspends while permission is sought, and true means recording may go ahead.
     */
    suspend fun requestMicPermission(): Boolean
    val defaultBaseUrl: String
    val filesRoot: String
    /** Ask the OS to run the upload as soon as possible. */
    fun scheduleUpload()

    // --- Audio file import ---------------------------------------------------
    /** Can the user pick an audio file from the device? */
    val canPickAudioFile: Boolean get() = false
    /** Pick an audio file into [destDir], up to [maxBytes]. Null when none was picked. */
    suspend fun pickAudioFile(destDir: String, maxBytes: Long): PickedAudio? = null

    // --- Device language -----------------------------------------------------
    val deviceLanguage: String get() = "ko"

    // --- External share/send -------------------------------------------------
    /** Place [text] on the clipboard. */
    fun copyText(text: String) {}
    /** OS share sheet. */
    fun shareText(subject: String, text: String) {}
    /** Open the device mail client. */
    fun emailText(subject: String, text: String) {}
    /** Open the device calendar's new event for [title], on [dueDate] (yyyy-MM-dd) when there is one. */
    fun addToCalendar(title: String, dueDate: String?) {}

    /**
     * Empty unless a platform overrides it, so callers can't count on a version.
     */
    val appVersion: String get() = ""
}
