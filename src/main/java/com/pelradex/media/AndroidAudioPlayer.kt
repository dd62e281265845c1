/*
 * Wraps Android's MediaPlayer behind AudioPlayer, turning its callback-based asynchronous
 * preparation into a suspending load that returns the duration. The volatile ready flag is set by
 * the prepared listener and cleared on error or release. It gates every playback call, so nothing
 * reaches the player before preparation finishes. Load must complete before play, pause, seek or
 * position queries have any effect.
 */
package com.pelradex.media

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.pelradex.tr
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AndroidAudioPlayer : AudioPlayer {
    private var player: MediaPlayer? = null
    @Volatile private var ready = false

    override suspend fun load(url: String): Long {
        // Frees any previous player and clears ready before a new one is built, so calling load
        // twice never leaves two players alive.
        release()
        val p = MediaPlayer().also { player = it }
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        return suspendCancellableCoroutine { cont ->
            p.setOnPreparedListener {
                ready = true
                // MediaPlayer reports -1 when the duration is unknown; coerceAtLeast(0) turns that
                // into 0, matching the interface's meaning of unknown.
                if (cont.isActive) cont.resume(p.duration.toLong().coerceAtLeast(0))
            }
            p.setOnErrorListener { _, what, extra ->
                ready = false
                if (cont.isActive)
                    cont.resumeWithException(
                        IllegalStateException(
                            tr("소리를 열지 못했습니다(${what}/${extra}).", "Couldn't open the audio (${what}/${extra}).")
                        )
                    )
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                true
            }
            // Cancelling the waiting caller frees the native player, since no listener will ever
            // resume the coroutine.
            cont.invokeOnCancellation { runCatching { p.release() } }
            try {
                p.setDataSource(url)
                // This returns at once; the result arrives later through the prepared or error
                // listener.
                p.prepareAsync()
            } catch (e: Exception) {
                if (cont.isActive)
                    cont.resumeWithException(IllegalStateException(tr("소리를 열지 못했습니다.", "Couldn't open the audio.")))
            }
        }
    }

    override fun play() {
        // Without the ready gate, calls on an unprepared player would hit an illegal state;
        // runCatching also swallows any such failure.
        if (ready) runCatching { player?.start() }
    }

    override fun pause() {
        if (ready) runCatching { player?.pause() }
    }

    override fun seekTo(ms: Long) {
        if (ready) runCatching { player?.seekTo(ms, MediaPlayer.SEEK_CLOSEST) }
    }

    override val positionMs: Long
        get() = if (!ready) 0L else runCatching { player?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L)

    override val isPlaying: Boolean
        get() = if (!ready) false else runCatching { player?.isPlaying == true }.getOrDefault(false)

    /**
     * Safe to call repeatedly, because player is set to null and later calls see nothing to
     * release.
     */
    override fun release() {
        ready = false
        runCatching { player?.release() }
        player = null
    }
}
