/*
 * Feeds picked files to the activity through Host.answerPick, either through the controller's
 * importAudioFile flow or by calling AndroidPlatform.pickAudioFile directly with a small size cap.
 * The import path returns the message shown and asserts that no local recording or recording
 * directory remains. The direct path returns the thrown error or the PickedAudio, and the copied
 * bytes are read back from the store.
 */
package com.pelradex.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.pelradex.AppRule
import com.pelradex.Host
import com.pelradex.rec.PickedAudio
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The picked file's way in: copy, type, limits, and what importAudioFile leaves behind when it fails. */
@RunWith(RobolectricTestRunner::class)
class PickAudioFileTest {
    private val app = AppRule()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(ui)

    /** Imports the file the user picks ([name] null = cancel); returns the message shown. */
    private fun import(name: String?, bytes: ByteArray = ByteArray(0)): String? {
        app.c.message.value = null
        app.c.importAudioFile("lecture")
        // answerPick is retried until it reports true, since the import's pick request is made
        // asynchronously.
        app.waitFor(ui) { Host.answerPick(ui.activity, name, bytes) }
        app.waitFor(ui) { !app.c.newNote.value.importing }
        // The parent of dirOf("x") holds the recording directories, so an empty listing shows that
        // the failed import removed its copy.
        assertTrue(app.c.local.value.isEmpty() && app.c.store.fileSystem.listOrNull(app.c.store.dirOf("x").parent!!).isNullOrEmpty())
        return app.c.message.value
    }

    /** AndroidPlatform.pickAudioFile itself, with a [max] size. */
    private fun pick(name: String, bytes: ByteArray, max: Long): Result<PickedAudio?> {
        val dir = app.c.store.dirOf("p").toString()
        val picked = app.c.scope.async { runCatching { AndroidPlatform.get(app.app).pickAudioFile(dir, max) } }
        app.waitFor(ui) { Host.answerPick(ui.activity, name, bytes) }
        app.waitFor(ui) { picked.isCompleted }
        return runBlocking { picked.await() }
    }

    @Test
    fun cancelUnsupportedEmptyAndTooLargeLeaveNothing() {
        app.waitFor(ui) { app.c.home.value.loaded }
        assertEquals(null, import(null))
        assertTrue(import("notes.txt", ByteArray(5))!!.startsWith("This format can't be uploaded."))
        assertEquals("The file is empty.", import("silence.wav"))
        // Eleven bytes against a max of 10 raise the size error, whose text names 1GB whatever max
        // is passed.
        assertEquals("Files over 1GB can't be uploaded.", pick("Big.m4a", ByteArray(11), max = 10).exceptionOrNull()?.message)
        // The type comes from the name whatever its case; the copy is 00000.<ext>.
        val memo = ByteArray(10) { it.toByte() }
        // readChunk finding nothing while the mp3-suffixed chunk path holds the bytes shows the
        // copy keeps the picked extension.
        assertEquals(PickedAudio("Memo.MP3", "mp3", "audio/mpeg", 10, 0), pick("Memo.MP3", memo, max = 10).getOrThrow())
        assertTrue(app.c.store.readChunk("p", 0) == null && app.c.store.fileSystem.read(app.c.store.chunkPath("p", 0, "mp3")) { readByteArray() }.contentEquals(memo))
    }
}
