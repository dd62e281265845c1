package com.pelradex.rec

/** Строка live-транскрипции. */
data class LiveLine(val id: String, val text: String, val startMs: Long, val endMs: Long)
