package com.pelradex.rec

import com.pelradex.I18n
import com.pelradex.api.NotesApi
import com.pelradex.api.createHttpClient
import com.pelradex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** UploadEngine against the stand-in server: its outcomes, resuming, and the missing_chunks round. */
@RunWith(RobolectricTestRunner::class)
class UploadEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer(0, dev = true, log = {})
    private val base = server.start()
    private val http = createHttpClient()
    private val api = NotesApi(http, { base }, { "dev:engine" })
    private val store by lazy { RecordingStore(FileSystem.SYSTEM, tmp.root.toOkioPath()) }
    private val engine by lazy { UploadEngine(api, store) }

    @After fun stop() = server.stop()

    /** A local recording [id] with chunk files for [files] (its manifest lists [seqs]). */
    private fun put(id: String, seqs: List<Int>, files: List<Int> = seqs, ended: Boolean = true) = runBlocking {
        FileSystem.SYSTEM.createDirectories(store.dirOf(id))
        for (s in files) FileSystem.SYSTEM.write(store.chunkPath(id, s)) { write(ByteArray(100 + s) { s.toByte() }) }
        store.put(LocalRecording(id, "lecture", "2026-01-01T00:00:00Z", if (ended) "2026-01-01T00:01:00Z" else null,
            chunks = seqs.map { LocalChunk(it, 100L + it, 5_000) }))
    }

    private fun rec(id: String) = runBlocking { store.get(id) }

    @Test
    fun outcomesResumeAndMissingChunks() = runBlocking {
        I18n.lang = "en"
        put("a", listOf(0, 1, 2), ended = false)
        // Consent and sign-in end the pass and leave the recording as it was.
        assertEquals(SyncOutcome.NeedsConsent, engine.syncAll())
        assertEquals(SyncOutcome.NeedsLogin, UploadEngine(NotesApi(http, { base }, { "expired" }), store).syncAll())
        assertEquals(null to 0, rec("a")!!.serverId to rec("a")!!.storedCount)
        api.consent(processing = true, overseas = true)

        // The active recording uploads its chunks but is not completed.
        assertEquals(SyncOutcome.Done, engine.syncAll(activeClientId = "a"))
        val id = rec("a")!!.serverId!!
        assertEquals(3 to "uploading", rec("a")!!.storedCount to api.recording(id).status)

        // Ended: the server lost chunk 1, so complete answers missing_chunks; chunk 1 is sent again
        // and the second complete lets the local copy go. Beside it, "b" lacks chunk 1's file:
        // its pass fails (noted on it), keeps chunk 0 stored, and resumes after it.
        store.update("a") { it.copy(endedAt = "2026-01-01T00:01:00Z") }
        server.forgetChunk(id, 1)
        put("b", listOf(0, 1), files = listOf(0))
        val failed = engine.syncAll()
        assertTrue(failed is SyncOutcome.Failed)
        assertNull(rec("a"))
        assertEquals(15_000L, api.recording(id).durationMs)
        assertEquals(listOf(true, false), rec("b")!!.chunks.map { it.stored })
        assertEquals((failed as SyncOutcome.Failed).message, rec("b")!!.lastError)
        FileSystem.SYSTEM.delete(store.chunkPath("b", 0))
        FileSystem.SYSTEM.write(store.chunkPath("b", 1)) { write(ByteArray(101) { 1 }) }
        assertEquals(SyncOutcome.Done, engine.syncAll())
        assertTrue(store.refresh().isEmpty())

        // A gap the device cannot fill: the second missing_chunks reply fails the recording.
        put("c", listOf(0, 2))
        val gap = engine.syncAll()
        assertTrue(gap is SyncOutcome.Failed && "[1]" in rec("c")!!.lastError!!)

        // Ended without chunks: dropped. A lost connection is noted on what is left.
        put("d", emptyList())
        server.stop()
        assertTrue(engine.syncAll() is SyncOutcome.Failed)
        assertNull(rec("d"))
        assertTrue(rec("c")!!.lastError!!.startsWith("Connection lost"))
    }
}
