/*
 * Tests DocRules' label and group-lead rules on a grouped section, then DocText's plain-text forms
 * of a document, a transcript script and a topic summary. The item helper turns extra fields into
 * a JsonObject, so tests can feed labels of the wrong type. The expected text shows section titles
 * in brackets and items as · bullets. It also covers fallbacks for empty sections, unnamed
 * speakers and blank topic titles.
 */
package com.pelradex.note

import com.pelradex.api.DocHeader
import com.pelradex.api.DocItem
import com.pelradex.api.DocSection
import com.pelradex.api.Document
import com.pelradex.api.Segment
import com.pelradex.api.Speaker
import com.pelradex.api.TemplateRef
import com.pelradex.api.Transcript
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The note's text as copied and shared: document, script and topics; the group label rules. */
class DocTextTest {
    /**
     * A List field becomes an array of strings, a Number a JSON number, and anything else is cast
     * to String, so any other type throws ClassCastException. Non-empty review reasons set
     * needsReview.
     */
    private fun item(id: String, text: String, group: String? = null, speaker: String? = null, review: List<String> = emptyList(), vararg fields: Pair<String, Any>) =
        DocItem(
            id, group, "x", "x", text,
            JsonObject(fields.associate { (k, v) -> k to if (v is List<*>) JsonArray(v.map { JsonPrimitive(it as String) }) else if (v is Number) JsonPrimitive(v) else JsonPrimitive(v as String) }),
            speaker, needsReview = review.isNotEmpty(), reviewReasons = review,
        )

    /**
     * Group Plan appears twice, split by Risk, so the document text prints the Plan heading again.
     * Item c has no group and prints under the heading before it.
     */
    private val grouped = DocSection("g", "논의", "grouped", items = listOf(
        item("a", "Budget", "Plan"),
        item("b", "raise it", "Plan", null, emptyList(), "label" to " Q1 "),
        item("c", "later"),
        item("d", "none yet", "Risk", null, emptyList(), "label" to 3),
        item("e", "again", "Plan", null, emptyList(), "label" to "  "),
    ))

    @Test
    fun labelsAndGroupLeads() {
        // Only a non-blank string label counts, and it is trimmed, so " Q1 " becomes Q1.
        assertEquals("Q1", DocRules.label(grouped, grouped.items[1]))
        assertNull(DocRules.label(grouped, grouped.items[3]))         // a number is no label
        assertNull(DocRules.label(grouped, grouped.items[4]))         // nor is a blank one
        // Labels apply only in grouped sections; the same item in an action section gets none.
        assertNull(DocRules.label(grouped.copy(type = "action"), grouped.items[1]))
        // Item a leads because the next item is in its group and carries a label. Item d is
        // followed by another group, and index 5, past the end, gives false rather than throwing.
        assertEquals(listOf(true, false, false, false, false), grouped.items.indices.map { DocRules.isLead(grouped, it) })
        assertFalse(DocRules.isLead(grouped, 5))
        // followed by an item of its group without a label
        assertFalse(DocRules.isLead(grouped.copy(items = listOf(grouped.items[0], grouped.items[4])), 0))
    }

    @Test
    fun documentScriptAndTopicsAsText() {
        val doc = Document(
            "d", 1, DocHeader("Weekly sync", "meeting", "Room 3", listOf("Kim", "Lee")), TemplateRef("t", "T"),
            sections = listOf(
                DocSection("s", "요약", "prose", items = listOf(item("p", "All good."))),
                grouped,
                DocSection("a", "할 일", "action", items = listOf(
                    item("t1", "Send deck", null, null, listOf("owner_unverified", "odd"), "owner" to "Kim", "due_raw" to "Friday"),
                    item("t2", "Book room", null, null, emptyList(), "due_date" to "2026-07-17", "due_raw" to "Friday", "owner" to " "),
                )),
                DocSection("t", "표", "table", columns = listOf("who", "what"), items = listOf(
                    item("r1", "fallback", null, null, emptyList(), "cells" to listOf("a", "", "b")),
                    item("r2", "fallback"),
                )),
                DocSection("n", "결정", "decision"),
                DocSection("q", "인용", "quote", items = listOf(item("q1", "We ship.", speaker = "Lee"))),
                DocSection("k", "결정2", "decision", items = listOf(item("k1", "Go", null, null, emptyList(), "decided_by" to "Kim"))),
            ),
        )
        // In action items, due_date wins over due_raw, a blank owner prints 미정, and
        // owner_unverified is shown as 담당자 확인 while unknown reasons pass through. Table rows join
        // their non-empty cells with →, falling back to the item text when there are no cells. A
        // section with no items prints 없음.
        assertEquals(
            """
            Weekly sync
            일시: 7월 17일
            장소: Room 3
            참석: Kim, Lee

            [요약]
            All good.

            [논의]
            Plan
            Budget
            · Q1: raise it
            · later
            Risk
            · none yet
            Plan
            · again

            [할 일]
            · Send deck (담당 Kim, 기한 Friday, 확인 필요: 담당자 확인, odd)
            · Book room (담당 미정, 기한 2026-07-17)

            [표]
            · a → b
            · fallback

            [결정]
            없음

            [인용]
            · We ship. (Lee)

            [결정2]
            · Go (결정 Kim)
            """.trimIndent() + "\n",
            DocText.document(doc, "7월 17일"),
        )
        // No date, no place, no attendees outside meetings, no title.
        assertEquals("제목 없음\n", DocText.document(doc.copy(header = DocHeader(null, "lecture", " ", listOf("Kim")), sections = emptyList())))

        val segs = listOf(Segment(0, 0, 1_000, "S1", "Hi."), Segment(1, 1_000, 2_000, "S2", "Hello."), Segment(2, 2_000, 3_000, "S9", "Who?"))
        val two = Transcript(segs, listOf(Speaker("S1", "Kim"), Speaker("S2", "Lee")))
        // Each segment prints as a time label, the speaker's name and then its text; S9 has no
        // Speaker entry, so its label stands alone.
        assertEquals("@0 Kim\nHi.\n\n@1000 Lee\nHello.\n\n@2000\nWho?\n", DocText.script(two) { "@$it" })
        // A transcript with a single speaker prints no names at all.
        assertEquals("@0\nHi.\n", DocText.script(Transcript(segs.take(1), listOf(Speaker("S1", "Kim")))) { "@$it" })

        val topics = TopicSummary("transcript", listOf(Topic("t0", 0, 1, "Plan", listOf("a", "b")), Topic("t1", 1, 2, " ", emptyList())))
        // A blank topic title prints as 요약, and a topic with no bullets adds no bullet lines.
        assertEquals("Plan\n· a\n· b\n\n요약\n", DocText.topics(topics))
    }
}
