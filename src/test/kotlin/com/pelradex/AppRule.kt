package com.pelradex

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.pelradex.app.AndroidPlatform
import com.pelradex.app.RecordingService
import com.pelradex.stubs.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * One app start against a fresh stand-in server: the host's part ([Host]), the app's server
 * setting pointed at the server, and a new process state (NotesApp and AndroidPlatform keep one
 * instance per process, and Robolectric keeps static state between tests). Put it around the
 * Compose rule that launches MainActivity.
 */
class AppRule(private val dev: Boolean = true, private val chunkSeconds: Int? = null) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer
    lateinit var base: String
    /** The controller MainActivity got from NotesApp. */
    val c: AppController get() = NotesApp.existing()!!

    override fun before() {
        newProcess()
        Host.install(app)
        server = StubServer(0, dev = dev).also { it.stepMs = 300 }
        base = server.start()
        Host.pointAt(app, base, chunkSeconds)
    }

    override fun after() {
        RecordingService.active?.stop()
        newProcess()
        server.stop()
    }

    /**
     * A note made on the server through the app's own API calls (as an upload from another device
     * would): created, one chunk of [bytes] uploaded, completed. Returns its server id.
     */
    fun seedNote(title: String, kind: String = "lecture", bytes: ByteArray = ByteArray(4000) { (it % 251).toByte() }): String =
        runBlocking {
            val api = c.api
            api.consent(processing = true, overseas = true)
            val r = api.createRecording("seed-${System.nanoTime()}", kind, "2026-12-18T01:00:00Z", title, null, null)
            api.putChunk(api.uploadUrl(r.id, 0, "audio/aac"), bytes)
            api.chunkDone(r.id, 0, bytes.size.toLong(), 10_000)
            api.complete(r.id, 1, "2026-12-18T01:00:10Z", emptyList())
            r.id
        }

    /** Waits until [done], doing the system's part (starting services) meanwhile. */
    fun waitFor(rule: ComposeTestRule, ms: Long = 20_000, done: () -> Boolean) =
        rule.waitUntil(ms) { Host.startServices(app); done() }

    private fun newProcess() {
        NotesApp.existing()?.scope?.cancel()
        for (owner in listOf(NotesApp::class.java, AndroidPlatform::class.java))
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        RecordingService.pending = null
        RecordingService.active = null
    }
}
