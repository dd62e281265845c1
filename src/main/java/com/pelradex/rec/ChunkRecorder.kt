/*
 * Contract for recording into a directory in fixed-length segments: start supplies the directory,
 * segment length and Listener, then pause, resume and stop control that recording while the
 * listener receives segment, level, PCM, interruption, stop and error events.
 */
package com.pelradex.rec

/**
 * Сегментный рекордер: пишет запись в [dir] сегментами длиной [chunkMillis]
 * и отчитывается о каждом закрытом сегменте.
 */
interface ChunkRecorder {
    /**
     * Only onPcm has a default body, so implementers must override the other five callbacks.
     */
    interface Listener {
        /** Закрыт сегмент [seq] длиной [bytes] и длительностью [durationMs]. */
        fun onChunkClosed(seq: Int, bytes: Long, durationMs: Long)
        fun onLevel(level: Float)
        /** PCM-буфер записи. По умолчанию игнорируется. */
        fun onPcm(pcm: ByteArray) {}
        /** Системное прерывание записи; null — прерывание закончилось. */
        fun onInterrupted(reason: String?)
        /** Окончательная остановка рекордера. */
        fun onStopped()
        fun onError(message: String)
    }

    /**
     * @param dir куда писать сегменты
     * @param chunkMillis длина сегмента
     */
    fun start(dir: String, chunkMillis: Long, listener: Listener)
    /** Приостановить запись. */
    fun pause()
    /** Продолжить запись. */
    fun resume()
    fun stop()
}
