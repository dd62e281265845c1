/*
 * Holds one to-do item for JSON through kotlinx.serialization, mapping snake_case keys onto the
 * properties.
 */
package com.pelradex.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing from the input, and status then reads "open".
 */
@Serializable
data class Todo(
    val id: String,
    @SerialName("recording_id") val recordingId: String,
    val text: String,
    val owner: String? = null,
    @SerialName("owner_needs_review") val ownerNeedsReview: Boolean = false,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("due_raw") val dueRaw: String? = null,
    val status: String = "open",
    /** "user" when the user marked it done in the app. */
    @SerialName("completion_channel") val completionChannel: String? = null,
    /** When it was put in the device's calendar; null until then. */
    @SerialName("calendar_exported_at") val calendarExportedAt: String? = null,
)
