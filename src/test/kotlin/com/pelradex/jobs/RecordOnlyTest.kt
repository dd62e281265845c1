/*
 * Records with live text turned off in settings, bookmarking, pausing and resuming before Stop.
 * Agreeing at upload yields a note whose document holds a mark item, with no local recording and
 * no stored topics left. One-second chunks make two closed chunks quick to reach.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelradex.Screen
import com.pelradex.rec.LiveUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordOnlyTest : NoteJob(chunkSeconds = 1) {
    private fun press(description: String) = ui.onNodeWithContentDescription(description).performClick()

    @Test
    fun recordsWithoutLiveTextPausesMarksAndBecomesANoteAfterConsent() {
        app.waitFor(ui) { app.c.home.value.loaded }
        // "live text first" off: the card opens on the record tab
        press("Settings")
        ui.onNodeWithText("Live text first").performScrollTo().performClick()
        press("Back")
        ui.onNodeWithText("Start recording").performClick()
        app.waitFor(ui) { app.c.screen.value == Screen.Recording && shown("Recording without live text.") }
        press("Bookmark")
        press("Pause")
        app.waitFor(ui) { shown("Paused ·") }
        press("Resume recording")
        app.waitFor(ui) { app.c.recording.value!!.closedChunks >= 2 }
        // nothing went to the live socket
        assertEquals(LiveUi(), app.c.live.value)
        press("Stop")

        // the upload meets consent_required once the recording is over; agreeing uploads and opens it
        app.waitFor(ui) { shown("Agree and upload") }
        ui.onNodeWithText("Agree and upload").performClick()
        app.waitFor(ui, 30_000) {
            (app.c.screen.value as? Screen.Detail)?.let { app.c.detail.value.document != null } == true
        }
        val id = (app.c.screen.value as Screen.Detail).recordingId
        // The Bookmark press reaches the document as a mark item.
        assertTrue(app.c.detail.value.document!!.sections.flatMap { it.items }.any { it.kind == "mark" })
        assertTrue(app.c.local.value.isEmpty())
        // No topic summary is kept for a recording made without live text.
        assertNull(app.c.topicStore.load(id))
    }
}
