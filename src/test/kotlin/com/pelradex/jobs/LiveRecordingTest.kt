/*
 * Walks a live meeting recording from the consent question through translation, a memo, a
 * bookmark, edited context, and leaving and returning to the recording screen. It then pauses live
 * socket text into a summarized, translated paragraph. After Stop it waits for the uploaded note
 * and checks that the context, the memo and the live source reached it. It also checks that the
 * server's audio begins with the first recorded chunk's bytes. Two-second chunks keep the chunk
 * counts reachable within the waits.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelradex.Screen
import com.pelradex.rec.SummaryState
import com.pelradex.rec.TranslationState
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRecordingTest : NoteJob(chunkSeconds = 2) {
    private fun tap(text: String) = ui.onNodeWithText(text).performClick()
    private fun press(description: String) = ui.onNodeWithContentDescription(description).performClick()

    @Test
    fun recordsLiveWithSummaryTranslationAndMarksThenUploadsTheChunksAndOpensTheNote() {
        app.waitFor(ui) { app.c.home.value.loaded }
        tap("Meeting")
        ui.onNodeWithContentDescription("Context (optional): topic, attendees, names").performTextInput("Budget with Kim")
        tap("Start live recording")
        // no consent yet: the record-now consent question comes first
        app.waitFor(ui) { shown("Agree and record") }
        tap("Agree and record")
        app.waitFor(ui) { app.c.screen.value == Screen.Recording && shown("Recording · 00:0") && shown("Context: Budget with Kim") }
        val clientId = app.c.recording.value!!.clientId

        press("Translate (off)")
        tap("English")
        press("Memo")
        // onNode requires exactly one match, so the memo dialog's field must be the only node with
        // a text-setting action here.
        ui.onNode(hasSetTextAction()).performTextInput("Ask Lee about rent")
        tap("Attach")
        press("Bookmark")
        app.waitFor(ui) { shown("Bookmarked at") }
        press("Add context")
        ui.onNode(hasSetTextAction()).performTextReplacement("Budget with Kim and Lee")
        tap("Save")
        // back to the list keeps it recording; the list leads back to it
        press("Back to list (recording continues)")
        app.waitFor(ui) { shown("Back to the meeting note being recorded") }
        tap("Back to the meeting note being recorded")

        // live text from the socket: partials, then finals; a pause lets the open paragraph close,
        // be summarized and translated
        app.waitFor(ui) { app.c.live.value.partial.let { it.isNotEmpty() && shown(it) } }
        // This waits up to 30 s for at least three entries in the open paragraph and no pending
        // partial, so the paragraph has content before Pause closes it.
        app.waitFor(ui, 30_000) { app.c.live.value.let { it.open.size >= 3 && it.partial.isEmpty() } }
        press("Pause")
        app.waitFor(ui) {
            val p = app.c.live.value.paragraphs.firstOrNull()
            p?.summaryState == SummaryState.Done && app.c.translation.value.items[p.id]?.state == TranslationState.Done
        }
        val paragraph = app.c.live.value.paragraphs.first()
        assertTrue(shown("[en] " + paragraph.text))
        tap("Summary")
        app.waitFor(ui) { shown(paragraph.title) }
        press("Resume recording")
        // Two closed chunks guarantee that chunk 0 is on disk to be read.
        app.waitFor(ui) { app.c.recording.value!!.closedChunks >= 2 }
        // The chunk is read before Stop because the local copy is removed after upload, as the
        // check on app.c.local below shows.
        val firstChunk = app.c.store.readChunk(clientId, 0)!!
        press("Stop")

        // every chunk uploaded, completed with the marks, and the note opens once it is made
        app.waitFor(ui, 30_000) {
            (app.c.screen.value as? Screen.Detail)?.let { app.c.detail.value.document != null } == true
        }
        val id = (app.c.screen.value as Screen.Detail).recordingId
        assertTrue(app.c.local.value.isEmpty())
        val items = app.c.detail.value.document!!.sections.flatMap { it.items }.map { it.text }
        assertTrue(items.any { "Budget with Kim and Lee" in it })
        assertTrue(items.contains("Ask Lee about rent"))
        assertEquals("live", app.c.topicStore.load(id)?.source)
        // the bytes the recorder wrote are the bytes the server holds (ADTS frames)
        val audio = runBlocking { URL(app.c.api.audio(id).url).readBytes() }
        // The server's audio must start with chunk 0's bytes. copyOf pads with zeros if the
        // server's file is shorter, which fails the comparison.
        assertArrayEquals(firstChunk, audio.copyOf(firstChunk.size))
        // The first two bytes must form 0xFFF1: the ADTS sync word 0xFFF followed by the MPEG-4,
        // layer 0, no-CRC bits. Infix calls share one precedence and group left, so each byte is
        // masked before the shift.
        assertEquals(0xFFF1, (audio[0].toInt() and 0xFF shl 8) or (audio[1].toInt() and 0xFF))
    }
}
