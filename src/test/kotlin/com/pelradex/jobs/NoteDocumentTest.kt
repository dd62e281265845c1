/*
 * Exercises a note's detail screen against server states the test sets up. A note whose processing
 * fails shows its error, its transcript, and a Retry that remakes it. A slower processing note
 * shows its steps and estimate until it is ready with one item to review. That second note then
 * goes through the review banner, keep-as-is with undo, editing and clearing an item, jumping to
 * its source, remaking in another template and language, and renaming. tapInList scrolls the list
 * to a node before tapping it, so items below the fold can be reached.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.pelradex.api.MarkDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 17: a note's progress, its document and the edits on it. */
@RunWith(RobolectricTestRunner::class)
class NoteDocumentTest : NoteJob() {
    private fun tapInList(text: String, substring: Boolean = false) {
        ui.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))
        ui.onNodeWithText(text, substring).performClick()
    }

    @Test
    fun progressRetryReviewEditUndoRemakeAndRename() {
        app.waitFor(ui) { app.c.home.value.loaded }
        // 1.5 s per processing step keeps the progress screen up long enough to be checked.
        app.server.stepMs = 1500
        val failing = app.seedNote("Broken talk")
        app.server.failProcessing(failing, "Organizer stopped")
        app.pullDown(ui)
        app.waitFor(ui) { app.c.home.value.remote.size == 1 }

        // A failed note offers Retry and its transcript; Retry makes it again.
        tapInList("Broken talk")
        waitShown("Organizer stopped")
        // The failed note still reports the step it failed in.
        assertEquals("organizing", app.c.detail.value.recording?.progress)
        ui.onNodeWithText("View source first").performScrollTo().performClick()
        click("Transcript")
        // Waits for the transcript's segment label.
        waitShown("조각 1의 1/1 구간")
        click("Document")
        click("Retry")
        waitShown("Making the document")
        app.waitFor(ui) { app.c.detail.value.recording?.status == "ready" }
        ui.activityRule.scenario.onActivity { app.c.back() }

        // A processing note shows the steps and the estimate, and polls until it is ready.
        app.seedNote("Budget review", "meeting", marks = listOf(MarkDto("note", 2_000, "Send the budget")))
        app.pullDown(ui)
        app.waitFor(ui) { app.c.home.value.remote.size == 2 }
        tapInList("Budget review")
        waitShown("Making the document")
        listOf("Upload", "Transcribe", "Organize", "You can close this screen.").forEach { ui.onNodeWithText(it).assertExists() }
        assertTrue(shown("min") || shown("Almost done"))
        waitShown("Needs review: 1")

        // The banner filters to the items to review; one kept as is, then undone.
        click("Show only these")
        // Filtering has applied once neither of these heading texts is shown.
        app.waitFor(ui) { !shown("Summary") && !shown("요약") }
        tapInList("Send the budget")
        ui.onNodeWithText("Check owner").assertExists()
        click("Keep as is")
        noDialog()
        waitShown("항목을 그대로 두기로 했습니다.")
        // Keeping the item drops the review count to zero; Undo then brings the banner back.
        app.waitFor(ui) { app.c.detail.value.document?.reviewCount == 0 }
        click("Undo")
        waitShown("Needs review: 1")
        assertTrue(!shown("항목을 그대로"))
        click("Show all")

        // An item with a source: edited, then another cleared.
        tapInList("메모: Send the budget")
        click("View in source")
        noDialog()
        // The jump sets the detail state to tab 1 and mode 1, and focuses segment 0.
        app.waitFor(ui) { app.c.detail.value.let { it.tab == 1 && it.originalMode == 1 && it.focusSegment == 0 } }
        click("Document")
        tapInList("메모: Send the budget")
        ui.onNodeWithContentDescription("Item text").performTextReplacement("Send the final budget")
        click("Save")
        noDialog()
        waitShown("“Send the budget” → “Send the final budget”")
        waitShown("Edited")
        // The item is matched by substring, so only part of its text needs to be known.
        tapInList("초당", substring = true)
        click("Clear")
        noDialog()
        waitShown("항목을 지웠습니다")
        ui.onNodeWithContentDescription("Dismiss").performClick()
        // Dismissing the message also drops the pending undo.
        app.waitFor(ui) { app.c.detail.value.undoable == null }

        // The template sheet remakes the document in another template and language.
        tapInList("Change template")
        click("My templates")
        ui.onNodeWithText("No templates of your own", substring = true).assertExists()
        click("All")
        click("Prose summary")
        click("Korean")
        click("English")
        noDialog()
        click("Remake document")
        // Remaking also stores the chosen language on the user's profile, and the document then
        // carries the prose template.
        app.waitFor(ui) { app.c.me.value?.docLanguage == "en" }
        app.waitFor(ui) { app.c.detail.value.document?.template?.id == "tpl_meeting_prose" }
        ui.onNodeWithText("Summary").assertExists()
        // The scroll succeeds only if the template line exists, so it doubles as the check.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Template: Prose summary"))

        // The title is renamed from its dialog.
        click("Budget review")
        ui.onNodeWithContentDescription("Title").performTextReplacement("Budget plan")
        click("Save")
        waitShown("Budget plan")
        assertEquals("Budget plan", app.c.detail.value.recording?.title)
    }
}
