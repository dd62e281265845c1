/*
 * Uploads locally stored recordings to the server, one pass at a time, visiting them in clientId
 * order. syncAll walks the store, hands each recording to syncOne, and turns ApiException codes
 * into SyncOutcome values: consent and login errors end the pass, and other errors are written to
 * the recording's lastError. syncOne creates the server row once and persists its id. It then
 * uploads chunks whose stored flag is false, saving that flag after each one, and completes ended,
 * inactive recordings. A missing_chunks reply clears the listed flags and allows one more round.
 */
package com.pelradex.rec

import com.pelradex.tr
import com.pelradex.api.ApiException
import com.pelradex.api.MarkDto
import com.pelradex.api.NotesApi
import com.pelradex.api.needsLogin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads locally stored recordings to the account. Passes are serialised under a mutex, and
 * per-chunk stored flags are kept on disk so a later pass resumes where an earlier one stopped.
 */
class UploadEngine(
    private val api: NotesApi,
    private val store: RecordingStore,
    private val onCreated: suspend (clientId: String, serverId: String) -> Unit = { _, _ -> },
) {
    // Held for an entire syncAll pass, so two passes never interleave their read-modify-write
    // updates of the same store entries.
    private val mutex = Mutex()

    /**
     * Sync every stored recording once. Consent and login errors abort the pass; other failures
     * are noted on the recording ([LocalRecording.lastError]) and reported as [SyncOutcome.Failed].
     */
    suspend fun syncAll(activeClientId: String? = null): SyncOutcome = mutex.withLock {
        var lastFailure: SyncOutcome.Failed? = null
        // The store is refreshed at the start of every pass, and sorting by clientId makes the
        // upload order the same from one pass to the next.
        for (rec in store.refresh().sortedBy { it.clientId }) {
            try {
                syncOne(rec.clientId, active = rec.clientId == activeClientId)
                store.update(rec.clientId) { it.copy(lastError = null) }
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException is an Exception subclass, so it must
                // be rethrown here or the generic branch below would swallow coroutine
                // cancellation.
                throw e
            } catch (e: ApiException) {
                when {
                    // Returning here leaves every later recording unvisited for this pass;
                    // withLock still releases the mutex.
                    e.code == "consent_required" -> return SyncOutcome.NeedsConsent
                    e.needsLogin -> return SyncOutcome.NeedsLogin
                    else -> {
                        // One bad recording (e.g. its on-device audio is gone) shouldn't wedge the rest.
                        store.update(rec.clientId) { it.copy(lastError = e.message) }
                        // This is assigned on every failure, so the reported message is the one
                        // from the last failing recording in the pass.
                        lastFailure = SyncOutcome.Failed(
                            e.message ?: tr("올리지 못했습니다.", "Couldn't upload."),
                        )
                    }
                }
            } catch (e: Exception) {
                // Network trouble: note it on the recording and carry on with the rest.
                store.update(rec.clientId) { it.copy(lastError = tr(
                    "연결이 끊겼습니다. 다시 연결되면 이어서 올립니다.",
                    "Connection lost. Uploading resumes when you're back online.",
                )) }
                lastFailure = SyncOutcome.Failed(e.message ?: tr("연결이 끊겼습니다.", "Connection lost."))
            }
        }
        // Done is returned only when no recording in the pass failed.
        return lastFailure ?: SyncOutcome.Done
    }

    private suspend fun syncOne(clientId: String, active: Boolean) {
        // get returns null when the entry was removed after the refresh, and then there is nothing
        // to do.
        var rec = store.get(clientId) ?: return
        // The active recording is never dropped here, even when it has no chunks yet.
        if (!active && rec.endedAt != null && rec.chunks.isEmpty()) {
            // Ended without any chunks: nothing to upload, so drop the server row and the local entry.
            rec.serverId?.let { runCatching { api.deleteRecording(it) } }
            store.remove(clientId)
            return
        }
        if (rec.chunks.isEmpty()) return // no chunks yet — nothing to upload

        // 1. Create the server row, reusing it across passes via the stored serverId.
        val serverId = rec.serverId ?: run {
            val created = api.createRecording(clientId, rec.kind, rec.startedAt, rec.title, rec.folder, rec.context)
            // A null result means the entry vanished meanwhile, and the sync of this recording
            // stops.
            rec = store.update(clientId) { it.copy(serverId = created.id) } ?: return
            onCreated(clientId, created.id)
            created.id
        }

        // Upload and complete; a missing_chunks reply un-stores those chunks and the pass runs once more.
        repeat(2) {
            // 2. Upload every chunk not yet confirmed.
            for (chunk in rec.chunks.filter { !it.stored }) {
                val seq = chunk.seq
                val ext = rec.fileExt
                val unreadable = ApiException(
                    0, "chunk_file_missing",
                    tr(
                        "기기에서 조각 ${seq + 1}번 파일을 찾지 못했습니다.",
                        "Couldn't find chunk file #${seq + 1} on this device.",
                    ),
                )
                try {
                    if (ext != null) {
                        // File-backed chunk: stream it from disk instead of reading it into memory.
                        val contentType = rec.contentType ?: "application/octet-stream"
                        // A missing chunk file becomes a chunk_file_missing ApiException, which
                        // syncAll records in lastError before moving on.
                        val size = store.chunkSize(rec, seq) ?: throw unreadable
                        val uploadUrl = api.uploadUrl(serverId, seq, contentType)
                        api.putChunkFile(uploadUrl, store.fileSystem, store.chunkPath(rec, seq), size, contentType)
                        api.chunkDone(serverId, seq, size, chunk.durationMs)
                    } else {
                        val bytes = store.readChunk(clientId, seq) ?: throw unreadable
                        val uploadUrl = api.uploadUrl(serverId, seq, "audio/aac")
                        api.putChunk(uploadUrl, bytes)
                        api.chunkDone(serverId, seq, bytes.size.toLong(), chunk.durationMs)
                    }
                } catch (e: ApiException) {
                    // The server already has this chunk — treat it as stored.
                    if (e.code != "already_completed") throw e
                }
                // Saving the flag after each chunk means an interrupted pass resumes after the
                // last confirmed chunk instead of from the start.
                rec = store.update(clientId) { r ->
                    r.copy(
                        chunks = r.chunks.map { c -> if (c.seq == seq) c.copy(stored = true) else c },
                        lastError = null,
                    )
                } ?: return
            }
            // Only complete a recording that has ended and isn't the active one.
            val endedAt = rec.endedAt
            // An active or unfinished recording returns once its chunks are uploaded, and
            // completion waits for a later pass.
            if (!active && endedAt != null) {
                // 3. Complete; drop the local copy once the server says it's safe. On missing_chunks,
                // un-store the listed chunks so the next pass uploads them again.
                try {
                    val result = api.complete(
                        serverId, rec.chunks.size, endedAt,
                        rec.marks.map { MarkDto(it.kind, it.atMs, it.text) },
                    )
                    // If the server does not allow deletion, the entry stays with every chunk
                    // stored, so the next pass uploads nothing and calls complete again.
                    if (result.safeToDelete) store.remove(clientId)
                    return
                } catch (e: ApiException) {
                    // For example, if round 0 gets missing_chunks listing 3 and 5, those flags are
                    // cleared, round 1 re-uploads chunks 3 and 5 and completes again, and a second
                    // missing_chunks reply is thrown to syncAll.
                    if (e.code != "missing_chunks" || it == 1) throw e
                    rec = store.update(clientId) { r ->
                        r.copy(chunks = r.chunks.map { c ->
                            if (c.seq in e.missing) c.copy(stored = false) else c
                        })
                    } ?: return
                }
            } else return // recording still active
        }
    }
}
