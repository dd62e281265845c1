package com.pelradex.note

import com.pelradex.api.Segment
import com.pelradex.rec.LiveParagraph
import com.pelradex.rec.SummaryState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a transcript is cut into blocks for topic summaries, and which live paragraphs become topics. */
class TopicRulesTest {
    /** Segments of [len] characters, 10 s each from [from] s, the last ones ending a sentence when [end]. */
    private fun segs(n: Int, len: Int, from: Int = 0, end: Boolean = true) = (0 until n).map { i ->
        Segment(from + i, (from + i) * 10_000L, (from + i + 1) * 10_000L, "A", "x".repeat(len - 1) + if (end) "." else "x")
    }

    @Test
    fun cutsAtTimeAndLengthThenSentenceEndOrFourTimesTheLength() {
        // 40-character segments of 10 s: cut once 120 s and 400 characters are both reached at a sentence end.
        val twelve = segs(12, 40)
        assertEquals(listOf(0L to 120_000L), TopicRules.blocks(twelve).map { it.startMs to it.endMs })
        // Without sentence ends the block waits until four times the minimum length.
        val open = segs(40, 100, end = false)
        assertEquals(listOf(0L to 160_000L, 160_000L to 320_000L, 320_000L to 400_000L), TopicRules.blocks(open).map { it.startMs to it.endMs })
        // A short leftover joins the last block; a long one is a block of its own; blank text is skipped.
        val short = twelve + segs(2, 40, from = 12) + Segment(14, 140_000, 150_000, "A", "  ")
        assertEquals(listOf(0L to 140_000L), TopicRules.blocks(short).map { it.startMs to it.endMs })
        assertEquals(twelve.joinToString(" ") { it.text } + " " + segs(2, 40, 12).joinToString(" ") { it.text }, TopicRules.blocks(short).single().text)
        val long = twelve + segs(6, 40, from = 12)
        assertEquals(listOf(0L to 120_000L, 120_000L to 180_000L), TopicRules.blocks(long).map { it.startMs to it.endMs })
        assertEquals(emptyList<TopicRules.Block>(), TopicRules.blocks(listOf(Segment(0, 0, 1, null, " "))))
    }

    @Test
    fun liveTopicsComeFromFinishedSummariesOnly() {
        val done = LiveParagraph("p-1", 0, 5_000, "text", SummaryState.Done, "Budget", listOf("up 3%"))
        val paragraphs = listOf(
            done,
            LiveParagraph("p-2", 5_000, 9_000, "text", SummaryState.Generating, "Half", listOf("b")),
            LiveParagraph("p-3", 9_000, 12_000, "text", SummaryState.Done, "", emptyList()),
            LiveParagraph("p-4", 12_000, 15_000, "text", SummaryState.Done, "", listOf("only a bullet")),
        )
        assertEquals(
            TopicSummary("live", listOf(Topic("p-1", 0, 5_000, "Budget", listOf("up 3%")), Topic("p-4", 12_000, 15_000, "", listOf("only a bullet")))),
            TopicRules.fromLive(paragraphs),
        )
        assertNull(TopicRules.fromLive(paragraphs.drop(1).take(2)))
    }
}
