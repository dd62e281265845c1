/*
 * Imports a generated WAV file through the Import screen and the host file picker, then accepts
 * the upload consent dialog. It checks the note the server made: the title comes from the file
 * name, the duration from the WAV header, and the audio link serves exactly the uploaded bytes as
 * audio/wav.
 */
package com.pelradex.jobs

import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelradex.Host
import com.pelradex.Screen
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** 16 kHz mono 16-bit PCM WAV of [ms] milliseconds (a rising ramp). */
fun wav(ms: Int): ByteArray {
    // At 16,000 samples a second of 2 bytes each, the data takes 32 bytes per millisecond, so
    // wav(2_500) gives 80,000 data bytes after the 44-byte header.
    val data = ms * 32
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
        // The format chunk sets size 16, PCM, one channel, the sample rate, byte rate 32,000,
        // block align 2 and 16 bits. The byte rate lands at offset 28 and the data size at offset
        // 40, which is where WavInfo reads them.
        putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(data)
        for (i in 0 until data / 2) putShort((i * 7 % 20_000).toShort())
    }.array()
}

/** The device's media framework reading a WAV file's length from its header (byte rate, data size). */
@Implements(MediaMetadataRetriever::class)
class WavInfo : ShadowMediaMetadataRetriever() {
    private var path = ""
    @Implementation override fun setDataSource(path: String) { super.setDataSource(path); this.path = path }
    @Implementation override fun extractMetadata(keyCode: Int): String? {
        val f = File(path)
        // Only duration queries on .wav paths are answered from the header; every other key or
        // extension goes to the shadow's own behaviour.
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || f.extension != "wav") return super.extractMetadata(keyCode)
        val h = ByteBuffer.wrap(f.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // Duration in milliseconds is the data size times 1000 over the byte rate, so wav(2_500)
        // gives 80,000 * 1000 / 32,000 = 2500.
        return (h.getInt(40) * 1000L / h.getInt(28)).toString()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavInfo::class])
class ImportAudioTest : NoteJob() {
    @Test
    fun importsAWavFileAndOpensItsNote() {
        app.waitFor(ui) { app.c.home.value.loaded }
        val file = wav(2_500)
        ui.onNodeWithText("Import").performClick()
        ui.onNodeWithText("Choose a file").performClick()
        // The answer is retried until there is a picker request to answer; a false return keeps
        // the wait going.
        app.waitFor(ui) { Host.answerPick(ui.activity, "Lecture 3.wav", file) }
        // The first upload meets consent_required: the user agrees in the dialog.
        app.waitFor(ui) { ui.onAllNodesWithText("Agree and upload").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Agree and upload").performClick()
        app.waitFor(ui) { app.c.screen.value is Screen.Detail && app.c.local.value.isEmpty() }
        val id = (app.c.screen.value as Screen.Detail).recordingId
        val note = runBlocking { app.c.api.recording(id) }
        assertEquals("Lecture 3" to 2_500L, note.title to note.durationMs)
        // The server holds the file's bytes under its own type; the local copy is gone.
        val link = runBlocking { app.c.api.audio(id) }
        val conn = URI(link.url).toURL().openConnection()
        assertEquals("audio/wav", conn.contentType)
        assertTrue(conn.getInputStream().use { it.readBytes() }.contentEquals(file))
        // Once the upload has finished, both the in-memory list of local recordings and the
        // directory above a recording's folder are empty.
        assertTrue(app.c.local.value.isEmpty() && app.c.store.fileSystem.listOrNull(app.c.store.dirOf("x").parent!!).isNullOrEmpty())
    }
}
