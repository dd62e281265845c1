/*
 * A platform-neutral playback contract in which load prepares a source, and the other calls then
 * control and report playback.
 */
package com.pelradex.media

/** Plays audio from a URL. */
interface AudioPlayer {
    /** Load a URL; suspends until ready and returns its duration (ms, 0 = unknown).
     *  Throws if the audio can't be opened. */
    suspend fun load(url: String): Long

    fun play()
    fun pause()
    fun seekTo(ms: Long)
    val positionMs: Long
    val isPlaying: Boolean
    fun release()
}
