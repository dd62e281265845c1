/*
 * Drives the search screen end to end through the Compose test rule. It seeds two notes, moves one
 * into a folder through the API and waits for its transcript. It then types a query and checks the
 * folder, count and bookmark hits and the Folders and Notes chips. Opening a hit must land the
 * detail view on the matched segment, and Back must return to search with its results still shown.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelradex.Screen
import com.pelradex.api.MarkDto
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : NoteJob() {

    @Test
    fun findsWhatWasSaidAndOpensTheNoteThere() {
        // Seeding waits until the home state reports loaded, so the test starts from a settled
        // screen.
        app.waitFor(ui) { app.c.home.value.loaded }
        // Two 10 s chunks; the bookmark's words land in the second one's transcript segment.
        val id = app.seedNote("Budget review", "meeting", chunks = 2, marks = listOf(MarkDto("note", 15_000, "quarterly numbers")))
        app.seedNote("Physics lecture")
        runBlocking { app.c.api.patchRecording(id, mapOf("folder" to "Quarterly plans")) }
        // The content match comes from the transcript, so searching waits until the seeded note
        // reports it ready.
        app.waitFor(ui) { runBlocking { app.c.api.recording(id).transcriptReady } }

        ui.onNodeWithContentDescription("Search").performClick()
        val field = ui.onNodeWithContentDescription("Search titles, content, folders")
        field.assertIsFocused()
        field.performTextInput("Quarterly")
        // "Quarterly" matches the folder name, the count of notes under it and the bookmark text,
        // whatever the case, so all three show.
        app.waitFor(ui) { shown("Quarterly plans") && shown("1 note") && shown("quarterly numbers") }
        ui.onNodeWithText("Folders").performClick()
        app.waitFor(ui) { shown("Quarterly plans") && !shown("Budget review") }
        ui.onNodeWithText("Notes").performClick()
        // The Notes chip drops folder hits, and Physics lecture stays out because nothing in it
        // matches.
        app.waitFor(ui) { !shown("Quarterly plans") && shown("Budget review") && !shown("Physics lecture") }

        ui.onNodeWithText("Budget review").performClick()
        // With two 10 s chunks, the bookmark at 15 000 ms falls in the second segment, so
        // focusSegment must be 1.
        app.waitFor(ui) { app.c.detail.value.run { tab == 1 && originalMode == 1 && focusSegment == 1 } }
        ui.onNodeWithContentDescription("Back").performClick()
        app.waitFor(ui) { app.c.screen.value == Screen.Search && shown("Budget review") }
    }
}
