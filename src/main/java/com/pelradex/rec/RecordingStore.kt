/*
 * Stores audio recordings on disk, one directory per client id holding numbered chunk files and a
 * JSON manifest, and mirrors every readable manifest into a state flow. Each mutating method holds
 * one mutex, rewrites the manifest through a temp file and an atomic move, then rescans the whole
 * directory and republishes the list, newest first. The chunk and path helpers and readChunk skip
 * the lock, so they see whatever is on disk at that moment.
 */
package com.pelradex.rec

import com.pelradex.api.notesJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Local recordings on disk:
 *
 *   $root/recordings/{clientId}/00000.aac     chunk files, in order
 *                        00001.aac
 *                        manifest.json        metadata + chunk list (atomic rewrites)
 *
 * [recover] salvages what an interrupted process left behind: orphan chunk
 * files get appended to their manifest, and recordings without an end get
 * closed.
 *
 * [recordings] holds the current list and is republished after every change.
 */
class RecordingStore(
    private val fs: FileSystem,
    private val root: Path,
) {
    /**
     * Kotlin's Mutex is not reentrant, so a change lambda passed to update must not call another
     * locked method of this store, or it will wait on itself forever.
     */
    private val mutex = Mutex()
    private val base: Path = root.resolve("recordings")

    private val _recordings = MutableStateFlow<List<LocalRecording>>(emptyList())
    val recordings: StateFlow<List<LocalRecording>> = _recordings

    val fileSystem: FileSystem get() = fs

    fun dirOf(clientId: String): Path = base.resolve(clientId)

    /** Chunk file named by its zero-padded sequence number and extension. */
    fun chunkPath(clientId: String, seq: Int, ext: String = "aac"): Path = dirOf(clientId).resolve("${seq.toString().padStart(5, '0')}.$ext")

    /**
     * Takes the extension from the recording's fileExt, falling back to "aac" when it is null; seq
     * 7 gives "00007", while seq 123456 stays "123456" because padStart never truncates.
     */
    fun chunkPath(
        rec: LocalRecording,
        seq: Int,
    ): Path = chunkPath(rec.clientId, seq, rec.fileExt ?: "aac")

    /** Actual on-disk byte size of a chunk file, or null if it's not here. */
    fun chunkSize(
        rec: LocalRecording,
        seq: Int,
    ): Long? = fs.metadataOrNull(chunkPath(rec, seq))?.size

    private fun manifest(clientId: String): Path = dirOf(clientId).resolve("manifest.json")

    /**
     * Any failure, such as a missing file or undecodable JSON, becomes null, so scan and recover
     * silently skip that directory.
     */
    private fun read(clientId: String): LocalRecording? =
        try {
            val s = fs.source(manifest(clientId)).buffer().use { it.readUtf8() }
            notesJson.decodeFromString<LocalRecording>(s)
        } catch (e: Throwable) {
            null
        }

    private fun write(rec: LocalRecording) {
        fs.createDirectories(dirOf(rec.clientId))
        // Writing to a temp file first and then moving it over the manifest means readers see
        // either the old or the new manifest, never a partial one.
        val tmp = dirOf(rec.clientId).resolve("manifest.json.tmp")
        fs.sink(tmp).buffer().use { it.writeUtf8(notesJson.encodeToString(rec)) }
        fs.atomicMove(tmp, manifest(rec.clientId))
    }

    /**
     * startedAt is compared as a string, so the order is chronological only when every timestamp
     * shares one format and zone.
     */
    private fun scan(): List<LocalRecording> {
        if (!fs.exists(base)) return emptyList()

        return fs.list(base)
            .mapNotNull { read(it.name) }
            .sortedByDescending { it.startedAt }
    }

    private fun publish() {
        _recordings.value = scan()
    }

    suspend fun refresh(): List<LocalRecording> =
        mutex.withLock {
            publish()
            _recordings.value
        }

    /** Start a recording by writing its manifest. */
    suspend fun create(
        clientId: String,
        kind: String,
        startedAt: String,
        folder: String? = null,
        context: String? = null,
    ): LocalRecording =
        mutex.withLock {
            val rec =
                LocalRecording(
                    clientId = clientId,
                    kind = kind,
                    startedAt = startedAt,
                    folder = folder,
                    context = context,
                )
            write(rec)
            publish()
            rec
        }

    /** Store a recording's manifest as given. */
    suspend fun put(rec: LocalRecording) =
        mutex.withLock {
            write(rec)
            publish()
        }

    suspend fun get(clientId: String): LocalRecording? =
        mutex.withLock {
            read(clientId)
        }

    /** Read-modify-write the manifest under the lock; null if there is none. */
    suspend fun update(
        clientId: String,
        change: (LocalRecording) -> LocalRecording,
    ): LocalRecording? =
        mutex.withLock {
            val cur = read(clientId) ?: return null
            val next = change(cur)
            // An unchanged result, compared with ==, is not written and the list is not
            // republished, so no-op updates leave the disk alone.
            if (next != cur) {
                write(next)
                publish()
            }
            next
        }

    /** Raw bytes of one chunk file, or null if it's not here. */
    fun readChunk(
        clientId: String,
        seq: Int,
    ): ByteArray? {
        // Always uses the default "aac" extension rather than a recording's fileExt.
        val p = chunkPath(clientId, seq)
        return if (fs.exists(p)) fs.source(p).buffer().use { it.readByteArray() } else null
    }

    /** Drop a recording's files. */
    suspend fun remove(clientId: String) =
        mutex.withLock {
            fs.deleteRecursively(dirOf(clientId))
            publish()
        }

    /**
     * Salvage: chunk files missing from a manifest are appended to it (empty
     * ones are deleted), and a recording with a null `endedAt` gets [nowIso].
     *
     * [activeClientId] is left untouched. Durations of salvaged chunks are
     * estimated from file size at [bytesPerSecond]. Returns the number of
     * manifests rewritten.
     */
    suspend fun recover(
        nowIso: String,
        activeClientId: String? = null,
        bytesPerSecond: Long = 8000, // 64 kbit/s
    ): Int =
        mutex.withLock {
            var fixed = 0
            if (fs.exists(base)) {
                for (dir in fs.list(base)) {
                    val id = dir.name
                    // The active recording is skipped because its chunks and manifest are still
                    // being written.
                    if (id == activeClientId) continue
                    val rec = read(id) ?: continue
                    val known = rec.chunks.map { it.seq }.toSet()
                    val orphans =
                        fs.list(dir).mapNotNull { p ->
                            val m = Regex("""^(\d{5})\.aac$""").find(p.name) ?: return@mapNotNull null
                            val seq = m.groupValues[1].toInt()
                            // A file whose metadata cannot be read counts as size 0 and is deleted
                            // below.
                            val size = fs.metadataOrNull(p)?.size ?: 0L
                            when {
                                seq in known -> null
                                size <= 0 -> {
                                    fs.delete(p)
                                    null
                                }
                                else -> LocalChunk(seq, size, 1000 * size / bytesPerSecond)
                            }
                        }
                    // A closed manifest that has no orphans needs no rewrite and is not counted.
                    if (orphans.isEmpty() && rec.endedAt != null) continue // nothing to salvage

                    val recovered =
                        (rec.chunks + orphans).sortedBy { it.seq }
                    write(rec.copy(endedAt = rec.endedAt ?: nowIso, chunks = recovered))
                    fixed++
                }
            }
            // Republishes even when nothing was fixed, so the flow reflects the directories as
            // they are after salvage.
            publish()
            fixed
        }
}
