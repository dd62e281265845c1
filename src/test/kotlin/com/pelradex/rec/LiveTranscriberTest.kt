package com.pelradex.rec

import com.pelradex.api.FixedToken
import com.pelradex.api.NotesApi
import com.pelradex.api.createHttpClient
import com.pelradex.stubs.StubServer
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live paragraph rules, summary claims and the socket session as the stand-in server speaks it. */
@RunWith(RobolectricTestRunner::class)
class LiveTranscriberTest {
    private fun msg(id: String?, start: Long, end: Long, text: String?, final: Boolean = true) =
        LiveMessage("transcript", id, text, start, end, final)
    private fun line(id: String, start: Long, end: Long, chars: Int = 10) = LiveLine(id, "x".repeat(chars), start, end)

    @Test
    fun finalsFoldIntoParagraphsThatCloseOnPauseSpanAndLength() {
        // a partial waits aside; its final clears it; a repeated final, a blank text or no id changes nothing
        var ui = LiveUi().with(msg("a", 0, 500, "회", final = false))
        assertEquals("a" to "회", ui.partialId to ui.partial)
        ui = ui.with(msg("a", 0, 1000, "회의.")).with(msg("b", 1000, 1200, "그럼", final = false))
        assertEquals(ui, ui.with(msg("a", 0, 1000, "회의.")).with(msg("c", 0, 1, " ")).with(msg(null, 0, 1, "x")))
        ui = ui.with(msg("c", 1000, 2000, "시작합니다."))
        // a Korean full stop goes unless it ends a sentence; another line's partial stays
        assertEquals("회의 시작합니다." to "그럼", ui.openText to ui.partial)

        // a 3 s pause closes 80 characters, not 79; 30 s close at a 0.7 s gap; 60 s or 450 characters always
        assertEquals(false, shouldCloseBefore(listOf(line("1", 0, 1000, 79)), line("2", 4000, 5000)))
        assertEquals(true, shouldCloseBefore(listOf(line("1", 0, 1000, 80)), line("2", 4000, 5000)))
        val long = listOf(line("1", 0, 15_000), line("2", 15_000, 30_000))
        assertEquals(false, shouldCloseBefore(long, line("3", 30_600, 31_000)))
        assertEquals(true, shouldCloseBefore(long, line("3", 30_700, 31_000)))
        assertEquals(true, shouldCloseBefore(listOf(line("1", 0, 60_000)), line("2", 60_000, 61_000)))
        assertEquals(true, shouldCloseBefore(listOf(line("1", 0, 1000, 450)), line("2", 1000, 2000)))

        // the closed paragraph takes its first line's id and the lines' span; the new line opens the next
        val closed = LiveUi(open = listOf(line("1", 0, 1000, 80))).with(msg("2", 4000, 5000, "next"))
        assertEquals(listOf(LiveParagraph("p-1", 0, 1000, "x".repeat(80))), closed.paragraphs)
        assertEquals(listOf("2"), closed.open.map { it.id })
        // the idle close leaves a short paragraph open; the end closes it anyway
        assertEquals(closed, closed.closeOpen(force = false))
        assertEquals(listOf("p-1", "p-2"), closed.closeOpen(force = true).paragraphs.map { it.id })
    }

    @Test
    fun aSummaryIsClaimedOnceAndRetriedOnlyAfterItFailed() {
        val scope = CoroutineScope(Dispatchers.Default)
        val live = LiveTranscriber(createHttpClient(), { "" }, FixedToken { null }, scope)
        val p = LiveParagraph("p-1", 0, 1000, "text")
        live.state.value = LiveUi(paragraphs = listOf(p))
        fun state() = live.state.value.paragraphs.single()

        assertEquals(p, live.claimSummary("p-1"))
        assertEquals(SummaryState.Generating, state().summaryState)
        assertNull(live.claimSummary("p-1", retry = true))
        live.setSummary("p-1", null)
        assertNull(live.claimSummary("p-1"))
        assertEquals(SummaryState.Failed, live.claimSummary("p-1", retry = true)?.summaryState)
        live.setSummary("p-1", "Title", listOf("one"))
        assertEquals(p.copy(summaryState = SummaryState.Done, title = "Title", bullets = listOf("one")), state())
        assertNull(live.claimSummary("p-1", retry = true))
        assertNull(live.claimSummary("p-9"))
        scope.cancel()
    }

    @Test
    fun aSessionStreamsLinesUntilTheEndAndAnAccountWithoutConsentEndsUnavailable() = runBlocking {
        val server = StubServer(0, dev = true, log = {})
        val base = server.start()
        val scope = CoroutineScope(Dispatchers.Default)
        val http = createHttpClient()
        try {
            NotesApi(http, { base }, FixedToken { "dev:agreed" }).consent(processing = true, overseas = true)
            val live = LiveTranscriber(http, { base }, FixedToken { "dev:agreed" }, scope)
            live.start("en-US")
            // 3 s of tone, 1 s of silence, 1 s of tone, in 100 ms buffers
            (0 until 50).forEach { i -> live.push(pcm(loud = i / 10 != 3)) }
            live.stop()
            withTimeout(10_000) { live.state.first { it.status == LiveStatus.Off && it.paragraphs.isNotEmpty() } }
            val p = live.state.value.paragraphs.single()
            assertEquals("p-L0" to (0L to 5000L), p.id to (p.startMs to p.endMs))
            assertTrue(p.text, p.text.startsWith("Sound 0:00–0:03, loudness") && "Sound 0:04–0:05" in p.text)

            val refused = LiveTranscriber(http, { base }, FixedToken { "dev:not-agreed" }, scope)
            refused.start()
            // the server answers consent_required and closes; the recorder's next buffers find it closed
            withTimeout(10_000) {
                while (refused.state.value.status != LiveStatus.Unavailable) { refused.push(pcm(loud = true)); delay(100) }
            }
        } finally {
            scope.cancel()
            http.close()
            server.stop()
        }
    }

    /** 100 ms of 16 kHz mono 16-bit PCM, a tone or silence. */
    private fun pcm(loud: Boolean) = ByteArray(3200).also { b ->
        for (i in 0 until 1600) {
            val v = if (loud) (sin(2 * PI * 440 * i / 16_000) * 8000).toInt() else 0
            b[2 * i] = v.toByte()
            b[2 * i + 1] = (v shr 8).toByte()
        }
    }
}
