package com.pelradex

/** 상세 뷰가 듣는 오디오 플레이어 상태. */
/**
 * Playback state for the notes list. One global player, not one per row.
 */
data class PlayerUi(
    /** The row whose audio is loaded, or null when nothing has been played. */
    val recordingId: String? = null,
    val loading: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    /** Playback error message, or null. */
    val error: String? = null,
)
