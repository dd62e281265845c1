/*
 * Works through the side sheets of one seeded meeting note that has two marks and one written
 * note. It covers the memo tab, the to-do list, the More sheet's copy, context and folder actions,
 * the Share sheet's chooser intents, and deletion with confirmation. The clipboard, started
 * activities and the topic store are read directly to check what each action handed off. All steps
 * share one note, so each block starts from the state the previous one left.
 */
package com.pelradex.jobs

import android.content.ClipboardManager
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelradex.Screen
import com.pelradex.api.MarkDto
import com.pelradex.note.Topic
import com.pelradex.note.TopicSummary
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 19: a note's memo, to-dos, context and the More and Share sheets. */
@RunWith(RobolectricTestRunner::class)
class NoteSheetsTest : NoteJob() {
    /**
     * Returns the text of the first clipboard item, or null when nothing has been copied.
     */
    private fun clip() = app.app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()
    private fun more() = ui.onNodeWithContentDescription("More").performClick()
    /**
     * The button is scrolled to first, since it can sit below the memo field.
     */
    private fun saveMemo() = ui.onNodeWithText("Save memo").performScrollTo().performClick()
    private fun statuses() = app.c.detail.value.todos.map { it.status }

    @Test
    fun memoTodosContextFolderShareCopyAndDelete() {
        app.waitFor(ui) { app.c.home.value.loaded }
        runBlocking { app.c.api.setDocLanguage("en") }
        val marks = listOf(MarkDto("mark", 2_000), MarkDto("mark", 4_000), MarkDto("note", 6_000, "Send the budget"))
        val id = app.seedNote("Budget review", "meeting", marks = marks)
        ui.activityRule.scenario.onActivity { app.c.open(id) }
        app.waitFor(ui) { app.c.detail.value.document != null }

        // The memo: saved (then nothing to send until it changes), copied; blank clears it: nothing to copy.
        click("Memo")
        ui.onNodeWithContentDescription("A memo on this note").performTextReplacement("Bring slides")
        saveMemo()
        app.waitFor(ui) { app.c.detail.value.recording?.memo == "Bring slides" }
        ui.onNodeWithText("Save memo").assertIsNotEnabled()
        ui.onNodeWithContentDescription("Copy this tab").performClick()
        assertEquals("Bring slides", clip())
        // A single space counts as blank: saving it clears the memo to null rather than storing
        // the space.
        ui.onNodeWithContentDescription("A memo on this note").performTextReplacement(" ")
        saveMemo()
        app.waitFor(ui) { app.c.detail.value.recording?.memo == null }
        ui.onNodeWithContentDescription("Copy this tab").performClick()
        waitShown("Nothing to copy.")

        // The to-dos: declined, accepted, done, edited, to the calendar, cancelled; then back to the document.
        more()
        ui.onNodeWithText("1 to-do left").assertExists()
        click("To-dos")
        // Declining the first suggestion leaves dropped, suggested, open; the one Accept left then
        // turns the second to-do to open.
        ui.onAllNodesWithText("Decline")[0].performClick()
        app.waitFor(ui) { statuses() == listOf("dropped", "suggested", "open") }
        click("Accept")
        app.waitFor(ui) { statuses() == listOf("dropped", "open", "open") }
        ui.onAllNodesWithContentDescription("Mark done")[1].performClick()
        waitShown("To-do: open → done")
        waitShown("Done by you")
        ui.onAllNodesWithContentDescription("To-do")[0].performTextReplacement("Listen to the intro")
        ui.onAllNodesWithContentDescription("Save")[0].performClick()
        waitShown("To-do: “Listen again at 0:04” → “Listen to the intro”")
        // To the calendar: the calendar's new event holds the to-do; after the reload its button is gone.
        app.waitFor(ui) { app.c.detail.value.todos[1].text == "Listen to the intro" }
        ui.onAllNodesWithText("To calendar")[0].performClick()
        // There are two To calendar buttons before and one after, because the reloaded to-do no
        // longer offers it.
        app.waitFor(ui) { ui.onAllNodesWithText("To calendar").fetchSemanticsNodes().size == 1 }
        // Robolectric records the started calendar intent, whose title extra carries the edited
        // to-do text.
        val event = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT to "Listen to the intro", event.action to event.getStringExtra(CalendarContract.Events.TITLE))
        // The second Cancel drops the third to-do, giving dropped, open, dropped.
        ui.onAllNodesWithText("Cancel")[1].performClick()
        app.waitFor(ui) { statuses() == listOf("dropped", "open", "dropped") }
        click("View in document")
        app.waitFor(ui) { !shown("View in document") }
        assertEquals(0, app.c.detail.value.tab)

        // More: copy the note, the context used for remaking, a new folder.
        more()
        click("Copy content")
        // The copied note starts with its title line.
        assertTrue(clip()!!.startsWith("Budget review\n"))
        waitShown("Note copied.")
        more()
        click("Add context")
        ui.onNode(hasSetTextAction()).performTextReplacement("  Q3 budget, with Lee ")
        click("Save")
        waitShown("Context saved.")
        // Spaces around the typed context are trimmed before it is saved.
        assertEquals("Q3 budget, with Lee", app.c.detail.value.recording?.context)
        more()
        click("Move to folder")
        click("New folder…")
        ui.onNodeWithContentDescription("Folder name").performTextReplacement("Work")
        click("Save")
        noDialog()
        waitShown("Moved to folder 'Work'.")
        assertEquals("Work", app.c.detail.value.recording?.folder)

        // Share: the note's text to another app, or into a new mail.
        ui.onNodeWithContentDescription("Share").performClick()
        click("Share content")
        // Share starts a chooser, and the send intent it wraps sits in its EXTRA_INTENT.
        val share = shadowOf(app.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Budget review", share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text equals the clipboard, which still holds the note copied from the More
        // sheet.
        assertEquals(clip(), share.getStringExtra(Intent.EXTRA_TEXT))
        ui.onNodeWithContentDescription("Share").performClick()
        click("Send by email")
        val mail = shadowOf(app.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Email uses a mailto: data URI with the same note text.
        assertEquals("mailto:", mail.dataString)
        assertEquals(clip(), mail.getStringExtra(Intent.EXTRA_TEXT))

        // Delete, after a confirmation: back to the list, its topics gone with it.
        app.c.topicStore.save(id, TopicSummary("live", listOf(Topic("p-1", 0, 1, "Budget", emptyList()))))
        more()
        ui.onNodeWithText("Delete note").performScrollTo().performClick()
        // The first Delete note only asks for confirmation; Cancel leaves the note open.
        click("Cancel")
        noDialog()
        assertEquals(Screen.Detail(id), app.c.screen.value)
        click("Delete note")
        click("Delete")
        app.waitFor(ui) { app.c.screen.value == Screen.Home && app.c.toast.value == "Note deleted." }
        assertNull(app.c.topicStore.load(id))
        app.waitFor(ui) { app.c.home.value.remote.isEmpty() }
    }
}
