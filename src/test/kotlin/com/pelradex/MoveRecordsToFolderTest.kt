/*
 * Checks one createFolder call with a padded, overlong name and a note list that mixes one seeded
 * note with two unknown ids.
 */
package com.pelradex

import com.pelradex.api.FolderInfo
import com.pelradex.app.AndroidPlatform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** createFolder → moveRecordsToFolder: the name's trim and cut, and one message for the moves that failed. */
@RunWith(RobolectricTestRunner::class)
class MoveRecordsToFolderTest {
    @get:Rule val app = AppRule()

    @Test
    fun movesWhatItCanAndReportsTheRestOnce() = runBlocking {
        val c = NotesApp.controller { AndroidPlatform.get(app.app) }
        withTimeout(20_000) { c.home.first { it.loaded } }
        val id = app.seedNote("Budget review")
        // Two spaces plus 70 W's must come back as 60 W's, so the name is trimmed before it is
        // cut. Only the seeded id can move, so the folder counts 1 and the message counts 2 of 3.
        c.createFolder("  " + "W".repeat(70), listOf("rec_gone", id, "rec_lost"))
        withTimeout(20_000) { c.folders.first { it.isNotEmpty() } }
        assertEquals(listOf(FolderInfo("W".repeat(60), 1)), c.folders.value)
        assertEquals("Couldn't move 2 of 3 notes.", c.message.value)
    }
}
