/*
 * Adds a closed chunk to the stored recording, advances closedChunks, then schedules upload and syncs.
 */
package com.pelradex

import com.pelradex.rec.LocalChunk
import kotlinx.coroutines.flow.update

internal suspend fun AppController.recordChunkClosed(
    listener: AppController.Listener,
    seq: Int,
    bytes: Long,
    durationMs: Long,
) {
    // Zero-byte chunks are skipped, and a duplicate seq keeps the old list.
    if (bytes > 0) store.update(listener.clientId) { old ->
        if (old.chunks.any { it.seq == seq }) old else old.copy(
            chunks = (old.chunks + LocalChunk(seq, bytes, durationMs)).sortedBy { it.seq },
        )
    }
    recording.update { it?.copy(closedChunks = seq + 1) }
    platform.scheduleUpload()
    sync()
}
