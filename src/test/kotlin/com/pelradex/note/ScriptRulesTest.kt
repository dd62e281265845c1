package com.pelradex.note

import com.pelradex.api.Segment
import org.junit.Assert.assertEquals
import org.junit.Test

/** Where the script breaks into paragraphs, and what each paragraph holds. */
class ScriptRulesTest {
    private fun seg(idx: Int, start: Long, end: Long, who: String? = "A", text: String = "and so on") =
        Segment(idx, start, end, who, text)

    @Test
    fun breaksOnSpeakerPauseAndLongSentenceRuns() {
        val segs = listOf(
            seg(0, 0, 1_000, text = " Hello there."),
            seg(1, 1_000, 2_000, "B"),                      // another speaker
            seg(2, 4_999, 6_000, "B"),                      // 2.999 s gap: same paragraph
            seg(3, 9_000, 10_000, "B", "Done."),            // 3 s gap: new paragraph
            seg(4, 10_000, 38_000, "B", "still going"),
            seg(5, 39_000, 40_000, "B", "no stop"),         // 30 s on, but the line before has no sentence end
            seg(6, 40_000, 41_000, "B", "ends."),
            seg(7, 41_000, 42_000, "B"),                    // 30 s on after a sentence end: new paragraph
            seg(8, 42_000, 43_000, null, ""),               // unknown speaker, empty text
        )
        assertEquals(setOf(0, 1, 3, 7, 8), ScriptRules.paragraphStarts(segs))
        assertEquals(
            listOf(
                ScriptRules.Paragraph(0, 0, "A", "Hello there."),
                ScriptRules.Paragraph(1, 1_000, "B", "and so on and so on"),
                ScriptRules.Paragraph(3, 9_000, "B", "Done. still going no stop ends."),
                ScriptRules.Paragraph(7, 41_000, "B", "and so on"),
                ScriptRules.Paragraph(8, 42_000, null, ""),
            ),
            ScriptRules.paragraphs(segs),
        )
        assertEquals(emptyList<ScriptRules.Paragraph>(), ScriptRules.paragraphs(emptyList()))
    }
}
