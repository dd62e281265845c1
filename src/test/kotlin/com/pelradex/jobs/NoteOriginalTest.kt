package com.pelradex.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.pelradex.Screen
import com.pelradex.note.NoteTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Issue 18: a note's original — topics, script, speakers, questions and playback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text widths, for the layout of the source links
class NoteOriginalTest : NoteJob() {
    private fun wall(ms: Long) = NoteTime.wall("2026-12-18T01:00:00Z", ms)
    private fun dismiss(message: String) { waitShown(message); click("OK"); noDialog() }

    @Test
    fun topicsScriptSpeakersAskAndPlayback() {
        app.waitFor(ui) { app.c.home.value.loaded }
        runBlocking { app.c.api.setDocLanguage("en") }
        app.server.stepMs = 60_000
        // Two ten-minute chunks: two speakers, one segment every ten seconds.
        val id = app.seedNote("Physics", chunks = 2, chunkMs = 600_000)
        ui.activityRule.scenario.onActivity { app.c.open(id) }
        app.waitFor(ui) { app.c.detail.value.recording != null }
        ui.activityRule.scenario.onActivity { app.c.play(0) }
        dismiss("Audio is being prepared")
        app.server.stepMs = 1
        app.waitFor(ui) { app.c.detail.value.document != null }

        // Topics are made on request from the transcript's blocks and kept for the note.
        click("Original")
        click("Make topic summaries")
        app.waitFor(ui) { app.c.detail.value.topics != null }
        val topics = app.c.detail.value.topics!!.topics
        assertEquals(10, topics.size)
        assertEquals(topics, app.c.topicStore.load(id)?.topics)
        ui.onNodeWithText(topics[0].title).assertExists()

        // The script in paragraphs, with times and speaker names; a speaker renamed for the note.
        click("Transcript")
        ui.onNodeWithText("${wall(0)} · Speaker 1").assertExists()
        ui.onNodeWithContentDescription("More").performClick()
        click("Rename speakers")
        click("Speaker 1")
        ui.onNodeWithContentDescription("Name").performTextReplacement("Ada")
        click("Save")
        waitShown("Speaker 1 → Ada (60 segments)")
        noDialog()
        // Closed again while the sheet still shows (a tap during its recomposition can be lost).
        app.waitFor(ui) {
            if (shown("Rename speakers")) runCatching { ui.onNodeWithContentDescription("Close").performClick() }
            !shown("Rename speakers")
        }
        waitShown("${wall(0)} · Ada")

        // A question answered with evidence links; one jumps to its segment in the script.
        ui.onNodeWithContentDescription("Ask AI").performClick()
        ui.onNodeWithText("What are the main points?").assertExists()
        ui.onNodeWithContentDescription("Ask anything about this note.").performTextReplacement("What came at 0:30 to 0:40?")
        ui.onNodeWithContentDescription("Send").performClick()
        waitShown("the best match starts at 0:30")
        val sources = ui.onAllNodesWithText("Source ", substring = true).fetchSemanticsNodes()
        // Four links, wrapped rather than squeezed: each has its full size.
        assertEquals(4 to 1, sources.size to sources.map { it.size }.distinct().size)
        click("Source ${wall(30_000)}")
        app.waitFor(ui) { app.c.detail.value.focusSegment == 3 }
        ui.onNodeWithText("Chunk 1, part 4 of 60", substring = true).assertExists()

        // Playback from a paragraph: play, pause, seek; leaving the note stops it.
        ui.onNodeWithText("Chunk 1, part 4 of 60", substring = true).performClick()
        app.waitFor(ui) { app.c.player.value.playing }
        app.waitFor(ui) { app.c.player.value.positionMs > 30_000 }   // the position ticks
        ui.onNodeWithContentDescription("Pause").performClick()
        app.waitFor(ui) { !app.c.player.value.playing }
        ui.onNodeWithContentDescription("Playback position").performSemanticsAction(SemanticsActions.SetProgress) { it(45_000f) }
        app.waitFor(ui) { app.c.player.value.positionMs == 45_000L }
        // Done with the script: the highlight goes.
        click("Document")
        app.waitFor(ui) { app.c.detail.value.focusSegment == null }
        ui.activityRule.scenario.onActivity { app.c.back() }
        app.waitFor(ui) { app.c.player.value.recordingId == null }

        // No playback while recording.
        ui.activityRule.scenario.onActivity { app.c.startRecording("lecture", live = false) }
        app.waitFor(ui) { app.c.recording.value != null }
        ui.activityRule.scenario.onActivity { app.c.open(id) }
        app.waitFor(ui) { app.c.screen.value == Screen.Detail(id) && app.c.detail.value.recording != null }
        ui.onNodeWithContentDescription("Play").performClick()
        dismiss("You can't play back while recording.")

        // Failures: no topic summary made (the old ones stay), an answer that can't be had.
        app.server.stop()
        ui.activityRule.scenario.onActivity { app.c.setOriginalMode(0); app.c.makeTopics() }
        dismiss("Made only 0 of 10 summaries")
        assertEquals(topics, app.c.detail.value.topics?.topics)
        ui.onNodeWithContentDescription("Ask AI").performClick()
        click("What was decided?")
        waitShown("Couldn't get an answer")
    }
}
