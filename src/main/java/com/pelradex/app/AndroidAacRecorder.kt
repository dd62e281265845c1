/*
 * Records the microphone for RecordingService on a thread of its own. AudioRecord captures 16 kHz
 * mono 16-bit PCM; every buffer goes to the listener (onPcm, then onLevel) and into a MediaCodec
 * AAC-LC encoder whose frames are written with ADTS headers into NNNNN.aac files in the given
 * directory, a new file for each chunkMillis of audio. Pause releases the capture until resume;
 * stop drains the encoder, closes the last file and then reports onStopped. A microphone lost
 * mid-way is an interruption that is retried until it comes back; a failure at start is an error.
 */
package com.pelradex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Process
import com.pelradex.rec.ChunkRecorder
import com.pelradex.tr
import java.io.File
import java.io.FileOutputStream
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 마이크 → AAC 조각 파일. [RecordingService] 가 돌린다.
 *
 * 조각은 ADTS 프레임을 이어 붙인 `00000.aac`, `00001.aac` … 이고, 길이는 녹음된 소리의 시간으로
 * 잰다(멈춘 동안은 세지 않는다).
 */
class AndroidAacRecorder(private val context: Context) : ChunkRecorder {

    private val lock = Object()
    @Volatile private var paused = false
    @Volatile private var stopping = false
    /** The open microphone; only the recorder thread touches it. */
    private var mic: AudioRecord? = null

    override fun start(dir: String, chunkMillis: Long, listener: ChunkRecorder.Listener) {
        Thread({ record(File(dir), chunkMillis, listener) }, "aac-recorder").start()
    }

    override fun pause() {
        paused = true
    }

    override fun resume() {
        synchronized(lock) {
            paused = false
            lock.notifyAll()
        }
    }

    /** Returns at once; the recorder thread closes the last chunk and then calls onStopped. */
    override fun stop() {
        synchronized(lock) {
            stopping = true
            lock.notifyAll()
        }
    }

    private fun record(dir: File, chunkMillis: Long, listener: ChunkRecorder.Listener) {
        runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO) }
        var codec: MediaCodec? = null
        val chunks = ChunkFiles(dir, chunkMillis * 1000L, listener)
        try {
            val encoder: Encoder
            // 시작 실패: 알리고, 조각 없이 끝난 녹음으로 정리한다(finally 가 onStopped 를 부른다).
            try {
                dir.mkdirs()
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    error(tr("마이크 권한이 없어 녹음할 수 없습니다.", "Can't record without microphone permission."))
                }
                val c = runCatching { openEncoder() }
                    .getOrElse { error(tr("녹음용 인코더를 열지 못했습니다.", "Couldn't open the audio encoder.")) }
                codec = c
                encoder = Encoder(c, chunks)
                mic = openMic() ?: error(tr("마이크를 열지 못했습니다.", "Couldn't open the microphone."))
            } catch (e: Exception) {
                listener.onError(e.message ?: tr("녹음을 시작하지 못했습니다.", "Couldn't start recording."))
                return
            }
            try {
                capture(encoder, listener)
                encoder.finish()
                chunks.close(encoder.queuedUs)
            } catch (e: Exception) {
                // 인코더가 중간에 고장 난 경우: 써 둔 데까지 조각으로 남기고 녹음을 끝낸다.
                runCatching { chunks.close(encoder.queuedUs) }
                listener.onError(tr("녹음 중 오류가 났습니다: ", "Recording failed: ") + (e.message ?: e.javaClass.simpleName))
            }
        } finally {
            mic?.let { m -> runCatching { m.stop() }; m.release() }
            mic = null
            codec?.let { c -> runCatching { c.stop() }; c.release() }
            listener.onStopped()
        }
    }

    /** Reads the microphone into the listener and [encoder] until stop. */
    private fun capture(encoder: Encoder, listener: ChunkRecorder.Listener) {
        // Set from the loss of the microphone until audio comes through again.
        var interrupted = false
        fun lose(m: AudioRecord) {
            runCatching { m.stop() }
            m.release()
            mic = null
            if (!interrupted) listener.onInterrupted(micLost())
            interrupted = true
        }
        val buf = ByteArray(READ_BYTES)
        while (!stopping) {
            if (paused) {
                // 멈춘 동안은 마이크를 놓는다.
                mic?.let { m -> runCatching { m.stop() } }
                synchronized(lock) { while (paused && !stopping) lock.wait() }
                if (stopping) break
                mic?.let { m ->
                    runCatching { m.startRecording() }
                    if (m.recordingState != AudioRecord.RECORDSTATE_RECORDING) lose(m)
                }
                continue
            }
            val m = mic
            if (m == null) {
                // 마이크를 잃은 뒤: 잠시 기다렸다가 다시 열어 본다.
                synchronized(lock) { if (!stopping && !paused) lock.wait(RETRY_MS) }
                if (stopping || paused) continue
                mic = openMic()
                continue
            }
            val n = m.read(buf, 0, buf.size)
            if (n < 0) {
                // 읽기 오류(ERROR_DEAD_OBJECT 등)는 마이크를 빼앗긴 것이다.
                lose(m)
                continue
            }
            if (n == 0) {
                // Nothing captured yet; a short wait keeps this from spinning.
                synchronized(lock) { if (!stopping) lock.wait(10L) }
                continue
            }
            // 소리가 다시 들어오면 멎음이 끝난 것이다.
            if (interrupted) {
                interrupted = false
                listener.onInterrupted(null)
            }
            val pcm = buf.copyOf(n)
            listener.onPcm(pcm)
            listener.onLevel(level(pcm))
            encoder.encode(pcm)
        }
    }

    private fun micLost() = tr(
        "마이크를 쓸 수 없어 녹음이 멈췄습니다. 마이크가 돌아오면 이어서 녹음합니다.",
        "The microphone is unavailable, so recording stopped. It continues when the microphone is back.",
    )

    /** A started AudioRecord, or null when the microphone can't be had. */
    private fun openMic(): AudioRecord? = runCatching {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, READ_BYTES * 4),
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return null
        }
        rec.startRecording()
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            rec.release()
            return null
        }
        rec
    }.getOrNull()

    private fun openEncoder(): MediaCodec {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_BYTES)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Exception) {
            codec.release()
            throw e
        }
        return codec
    }

    /** Feeds PCM to the codec (synchronous mode) and hands every encoded frame to [chunks]. */
    private class Encoder(private val codec: MediaCodec, private val chunks: ChunkFiles) {
        private val info = MediaCodec.BufferInfo()
        private var queuedSamples = 0L

        /** Audio time queued so far, in microseconds. */
        val queuedUs: Long get() = queuedSamples * 1_000_000L / SAMPLE_RATE

        fun encode(pcm: ByteArray) {
            var off = 0
            // Input buffers may be smaller than one read, so the PCM goes in as several pieces.
            while (off < pcm.size) {
                val idx = inputBuffer()
                val input = codec.getInputBuffer(idx) ?: error("no input buffer $idx")
                input.clear()
                val n = minOf(input.remaining(), pcm.size - off) and 1.inv()
                input.put(pcm, off, n)
                codec.queueInputBuffer(idx, 0, n, queuedUs, 0)
                queuedSamples += n / 2
                off += n
                drain(untilEnd = false)
            }
        }

        /** Signals the end of the stream and writes what the codec still holds. */
        fun finish() {
            codec.queueInputBuffer(inputBuffer(), 0, 0, queuedUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(untilEnd = true)
        }

        private fun inputBuffer(): Int {
            repeat(MAX_TRIES) {
                val idx = codec.dequeueInputBuffer(TIMEOUT_US)
                if (idx >= 0) return idx
                // Every input is busy until its output is taken.
                drain(untilEnd = false)
            }
            error("encoder takes no input")
        }

        private fun drain(untilEnd: Boolean) {
            var waits = 0
            while (true) {
                val idx = codec.dequeueOutputBuffer(info, if (untilEnd) TIMEOUT_US else 0L)
                if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!untilEnd || ++waits >= MAX_TRIES) return
                    continue
                }
                // Format and buffer changes carry no audio.
                if (idx < 0) continue
                val out = codec.getOutputBuffer(idx)
                // The codec-config buffer (AudioSpecificConfig) has no place in ADTS.
                if (out != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    out.position(info.offset)
                    out.limit(info.offset + info.size)
                    val frame = ByteArray(info.size)
                    out.get(frame)
                    chunks.write(frame, info.presentationTimeUs)
                }
                val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                codec.releaseOutputBuffer(idx, false)
                if (end) return
            }
        }
    }

    /** Writes ADTS frames into `NNNNN.aac` files, starting a new file each [chunkUs] of audio. */
    private class ChunkFiles(
        private val dir: File,
        private val chunkUs: Long,
        private val listener: ChunkRecorder.Listener,
    ) {
        private var seq = 0
        private var out: FileOutputStream? = null
        private var bytes = 0L
        private var chunkStartUs = 0L

        fun write(frame: ByteArray, ptsUs: Long) {
            while (ptsUs >= chunkStartUs + chunkUs) {
                close(chunkStartUs + chunkUs)
                chunkStartUs += chunkUs
            }
            val o = out ?: FileOutputStream(File(dir, "${seq.toString().padStart(5, '0')}.aac"))
                .also { out = it; bytes = 0L }
            o.write(adtsHeader(frame.size + 7))
            o.write(frame)
            bytes += frame.size + 7
        }

        /** Closes the open file, if any, as a chunk that ends at [endUs] of audio. */
        fun close(endUs: Long) {
            val o = out ?: return
            out = null
            o.flush()
            o.fd.sync()
            o.close()
            listener.onChunkClosed(seq, bytes, ((endUs - chunkStartUs) / 1000L).coerceAtLeast(0L))
            seq++
        }
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /** The rate RecordingStore.recover assumes when it sizes a chunk left without its length. */
        const val BIT_RATE = 64_000
        /** 100 ms of 16-bit mono PCM. */
        const val READ_BYTES = SAMPLE_RATE * 2 / 10
        const val TIMEOUT_US = 10_000L
        const val MAX_TRIES = 500
        const val RETRY_MS = 1_000L

        /** 0..1 from the buffer's RMS on a 60 dB scale. */
        fun level(pcm: ByteArray): Float {
            val count = pcm.size / 2
            if (count == 0) return 0f
            var sum = 0.0
            for (i in 0 until count) {
                val s = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
                sum += s.toDouble() * s
            }
            val rms = sqrt(sum / count) / 32768.0
            if (rms <= 0.0) return 0f
            return ((20 * log10(rms) + 60) / 60).coerceIn(0.0, 1.0).toFloat()
        }

        /** 7-byte ADTS header: MPEG-4 AAC LC, 16 kHz (index 8), one channel, no CRC. */
        fun adtsHeader(frameLength: Int): ByteArray {
            val profile = 2 // AAC LC
            val freqIndex = 8 // 16000 Hz
            val channels = 1
            return byteArrayOf(
                0xFF.toByte(),
                0xF1.toByte(),
                (((profile - 1) shl 6) or (freqIndex shl 2) or (channels shr 2)).toByte(),
                (((channels and 3) shl 6) or (frameLength shr 11)).toByte(),
                ((frameLength and 0x7FF) shr 3).toByte(),
                (((frameLength and 7) shl 5) or 0x1F).toByte(),
                0xFC.toByte(),
            )
        }
    }
}
