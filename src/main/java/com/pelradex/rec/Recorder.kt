/*
 * Maps each audio or video file extension accepted for upload to the MIME type sent with it, and
 * sets the import size cap.
 */
package com.pelradex.rec

/** Accepted-for-upload audio: extension → upload MIME type. */
val AUDIO_FILE_TYPES: Map<String, String> = mapOf(
    "m4a" to "audio/mp4",
    "mp4" to "video/mp4",
    "aac" to "audio/aac",
    "mp3" to "audio/mpeg",
    "wav" to "audio/wav",
    "ogg" to "audio/ogg",
    "oga" to "audio/ogg",
    "webm" to "audio/webm",
    "flac" to "audio/flac",
    "mov" to "video/quicktime",
)

/**
 * 1 shl 30 is 1,073,741,824 bytes.
 */
const val AUDIO_FILE_MAX_BYTES: Long = 1L shl 30  // 1 GB 상한
