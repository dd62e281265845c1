package com.pelradex

/**
 * State of one in-progress recording.
 */
data class RecordingUi(
    /** Client-side identity of the recording. */
    val clientId: String,
    val kind: String,
    val paused: Boolean = false,
    /** Current input level for display. */
    val level: Float = 0f,
    val closedChunks: Int = 0,
    val uploadedChunks: Int = 0,
    /** Number of bookmarks set during this recording. */
    val marks: Int = 0,
    /** Non-null when the recording was interrupted; null otherwise. */
    val interrupted: String? = null,
    /** True while the recording is being finished. */
    val stopping: Boolean = false,
    val context: String? = null,
)
