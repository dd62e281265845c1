/*
 * Takes a user without consent through a live start, a record-only recording, a declined and then
 * accepted upload prompt, and a consent request made with the server stopped. Screens, messages
 * and local or remote note counts are checked at each step.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelradex.Screen
import com.pelradex.rec.LiveStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest : NoteJob() {
    private fun tap(text: String) = ui.onNodeWithText(text).performClick()

    @Test
    fun recordOnlyThenLaterKeepsItLocalAndAgreeUploadsIt() {
        app.waitFor(ui) { app.c.home.value.loaded }
        // no consent: a live start asks first, in the record-now wording
        tap("Start live recording")
        app.waitFor(ui) { shown("Send the recording to the server for live text?") }
        tap("Record only")
        app.waitFor(ui) { app.c.screen.value == Screen.Recording && app.c.recording.value!!.level > 0f }
        // Choosing Record only still records, but live text stays off.
        assertEquals(LiveStatus.Off, app.c.live.value.status)
        ui.onNodeWithContentDescription("Stop").performClick()

        // the upload meets consent_required: "Later" keeps it on the device and opens nothing
        app.waitFor(ui) { shown("Turn the recording into a document?") }
        tap("Later")
        app.waitFor(ui) { !shown("Turn the recording into a document?") }
        assertEquals(1, app.c.local.value.size)
        // Pulling down to refresh brings the prompt back, this time offering to agree and upload.
        app.pullDown(ui)
        app.waitFor(ui) { shown("Agree and upload") }
        tap("Agree and upload")
        app.waitFor(ui) { app.c.local.value.isEmpty() && app.c.home.value.remote.size == 1 }
        assertEquals(true, app.c.me.value!!.canUpload)
        // Accepting uploads the note but stays on Home, just as the Later path opened nothing.
        assertEquals(Screen.Home, app.c.screen.value)

        // a consent request that fails says so
        app.server.stop()
        ui.onNodeWithContentDescription("Settings").performClick()
        tap("Recording processing consent")
        tap("Agree and upload")
        app.waitFor(ui) { shown("Couldn't save your consent. Check your connection.") }
    }
}
