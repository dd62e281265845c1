/*
 * Exercises RecordingStore.recover on a temp directory holding a cut-off recording, a finished
 * one, a running one and a folder with no manifest. recover must close only the cut-off recording
 * by stamping its end time, adopting chunk files its manifest lacks and deleting empty ones. It
 * must then return how many recordings it mended. A second pass must change nothing.
 */
package com.pelradex.rec

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RecordingStoreTest {
    @Test
    fun recoverClosesCutOffRecordingsAndAdoptsTheirChunkFiles() = runBlocking {
        val fs = FileSystem.SYSTEM
        val root = Files.createTempDirectory("store").toOkioPath()
        val store = RecordingStore(fs, root)
        // Writes a zero-filled chunk file straight to disk without touching the manifest, making
        // files the manifest does not list.
        fun write(id: String, seq: Int, bytes: Int) {
            fs.createDirectories(store.dirOf(id))
            fs.write(store.chunkPath(id, seq)) { write(ByteArray(bytes)) }
        }

        // cut off: chunk 0 in the manifest, chunk 1 on disk only, chunk 2 opened but empty
        store.create("cut", "lecture", "2026-01-01T10:00:00Z")
        store.update("cut") { it.copy(chunks = listOf(LocalChunk(0, 4000, 2000, stored = true))) }
        write("cut", 0, 4000); write("cut", 1, 1600); write("cut", 2, 0)
        // finished and complete: left alone; the running one: left alone; a folder without a manifest: skipped
        store.put(LocalRecording("done", "meeting", "2026-01-01T09:00:00Z", endedAt = "2026-01-01T09:10:00Z"))
        store.create("active", "lecture", "2026-01-01T11:00:00Z")
        write("active", 0, 800)
        write("junk", 0, 800)

        // Only cut is mended; at 800 bytes per second, the adopted 1600-byte chunk 1 is given 2000
        // ms.
        assertEquals(1, store.recover("2026-01-01T12:00:00Z", activeClientId = "active", bytesPerSecond = 800))
        val cut = store.get("cut")!!
        assertEquals("2026-01-01T12:00:00Z", cut.endedAt)
        assertEquals(listOf(LocalChunk(0, 4000, 2000, stored = true), LocalChunk(1, 1600, 2000)), cut.chunks)
        // The zero-byte chunk 2 is deleted rather than adopted.
        assertFalse(fs.exists(store.chunkPath("cut", 2)))
        assertEquals(null, store.get("active")!!.endedAt)
        // junk, having no manifest, is not listed.
        assertEquals(listOf("active", "cut", "done"), store.recordings.value.map { it.clientId })
        // a second pass finds nothing left to mend
        assertEquals(0, store.recover("2026-01-01T13:00:00Z", activeClientId = "active"))
        assertEquals(cut, store.get("cut"))
        fs.deleteRecursively(root)
    }
}
