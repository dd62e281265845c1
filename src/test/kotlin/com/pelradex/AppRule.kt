package com.pelradex

import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasScrollAction
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.pelradex.api.MarkDto
import com.pelradex.app.AndroidPlatform
import com.pelradex.app.RecordingService
import com.pelradex.stubs.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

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
     * would): created, [chunks] chunks of [bytes] and [chunkMs] each uploaded, completed with
     * [marks], started at [startedAt]. Returns its server id.
     */
    fun seedNote(
        title: String, kind: String = "lecture", bytes: ByteArray = ByteArray(4000) { (it % 251).toByte() },
        chunks: Int = 1, chunkMs: Long = 10_000, marks: List<MarkDto> = emptyList(),
        startedAt: String = "2026-12-18T01:00:00Z",
    ): String =
        runBlocking {
            val api = c.api
            api.consent(processing = true, overseas = true)
            val r = api.createRecording("seed-${System.nanoTime()}", kind, startedAt, title, null, null)
            for (seq in 0 until chunks) {
                api.putChunk(api.uploadUrl(r.id, seq, "audio/aac"), bytes)
                api.chunkDone(r.id, seq, bytes.size.toLong(), chunkMs)
            }
            api.complete(r.id, chunks, "2026-12-18T01:00:10Z", marks)
            r.id
        }

    /** Pulls the home list down from its top, as a user refreshes it. */
    fun pullDown(rule: ComposeTestRule) {
        rule.onNode(hasScrollAction()).performScrollToIndex(0).performTouchInput { swipeDown() }
    }

    /**
     * Waits until [done], doing the system's part meanwhile: starting services and running what
     * was posted to the main thread (the app's `withContext(Dispatchers.Main)` calls).
     */
    fun waitFor(rule: ComposeTestRule, ms: Long = 20_000, done: () -> Boolean) =
        rule.waitUntil(ms) { Host.startServices(app); shadowOf(Looper.getMainLooper()).idle(); done() }

    /** A new process: the controller's work ends and the per-process singletons are forgotten. */
    fun newProcess() {
        NotesApp.existing()?.scope?.cancel()
        for (owner in listOf(NotesApp::class.java, AndroidPlatform::class.java))
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        RecordingService.pending = null
        RecordingService.active = null
    }
}
