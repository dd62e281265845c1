package com.pelradex.app

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.pelradex.AppRule
import com.pelradex.NotesApp
import com.pelradex.rec.LocalChunk
import com.pelradex.rec.LocalRecording
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What one WorkManager pass makes of each sync outcome. */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    @get:Rule val app = AppRule()

    private fun work(attempt: Int = 0) = runBlocking {
        TestListenableWorkerBuilder<UploadWorker>(app.app).setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun consentStopsWithoutRetryAndFailuresRetryUpToTheLimit() {
        val c = NotesApp.controller { AndroidPlatform.get(app.app) }
        runBlocking { c.home.first { it.loaded } } // the start's own sync has run
        assertEquals(Result.success(), work()) // nothing to upload
        runBlocking {
            c.store.fileSystem.createDirectories(c.store.dirOf("r1"))
            c.store.fileSystem.write(c.store.chunkPath("r1", 0)) { write(ByteArray(10)) }
            c.store.put(LocalRecording("r1", "lecture", "2026-01-01T00:00:00Z", "2026-01-01T00:00:10Z", chunks = listOf(LocalChunk(0, 10, 1000))))
        }
        // No consent yet: no retry, and the consent prompt is up (nothing is recording).
        c.consentNeeded.value = false
        assertEquals(Result.success(), work())
        assertTrue(c.consentNeeded.value)
        // Server gone: retried until the 20th attempt, then given up.
        app.server.stop()
        assertEquals(Result.retry(), work(19))
        assertEquals(Result.failure(), work(20))
        assertEquals(1, c.local.value.size)
    }
}
