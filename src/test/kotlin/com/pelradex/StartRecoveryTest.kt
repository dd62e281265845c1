/*
 * Records with one-second chunks until two have closed, then ends the controller's scope and the
 * recording service as a dying process would. It joins the .aac chunk files left on disk and
 * checks that a new process and recreated activity upload exactly those bytes as one remote note.
 */
package com.pelradex

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.pelradex.app.MainActivity
import com.pelradex.app.RecordingService
import java.net.URL
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** start() recovers what a process that died mid-recording left on the device, and uploads it. */
@RunWith(RobolectricTestRunner::class)
class StartRecoveryTest {
    private val app = AppRule(chunkSeconds = 1)
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(ui)

    @Test
    fun aRecordingCutOffByProcessDeathIsClosedAndUploadedOnTheNextStart() {
        app.waitFor(ui) { app.c.home.value.loaded }
        runBlocking { app.c.api.consent(processing = true, overseas = true) }
        app.c.startRecording("lecture", live = false)
        app.waitFor(ui) { (app.c.recording.value?.closedChunks ?: 0) >= 2 }
        val dead = app.c
        val id = dead.recording.value!!.clientId
        // the process dies: its work ends where it is, and the microphone closes the open chunk
        dead.scope.cancel()
        RecordingService.active!!.stop()
        app.waitFor(ui) { RecordingService.active == null }
        // Joining in name order gives the chunks in sequence. The stored recording still lacks
        // endedAt, which is the state the next start has to close.
        val written = dead.store.dirOf(id).toFile().listFiles { f -> f.name.endsWith(".aac") }!!
            .sortedBy { it.name }.fold(ByteArray(0)) { all, f -> all + f.readBytes() }
        assertNull(runBlocking { dead.store.get(id) }!!.endedAt)

        app.newProcess()
        ui.activityRule.scenario.recreate()
        // Waits for a different controller whose local list is empty and whose Home shows a remote
        // note, meaning recovery has finished the upload.
        app.waitFor(ui) { app.c !== dead && app.c.local.value.isEmpty() && app.c.home.value.remote.isNotEmpty() }
        val note = app.c.home.value.remote.single()
        val audio = runBlocking { URL(app.c.api.audio(note.id).url).readBytes() }
        assertArrayEquals(written, audio)
    }
}
