/*
 * Turns a structured document, a transcript and a topic summary into plain text, each ending in
 * exactly one newline. document() writes header lines first, then each section in order under a
 * bracketed title. It renders ordinary items through line(), which joins a label from DocRules,
 * the item text and the fragments from meta(). Table items print their cells instead. script()
 * takes paragraphs from ScriptRules and prefixes each with a time from the caller's timeOf.
 */
package com.pelradex.note

import com.pelradex.api.DocItem
import com.pelradex.api.DocSection
import com.pelradex.api.Document
import com.pelradex.api.Speaker
import com.pelradex.api.Transcript

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 사람이 읽는 결과물의 문단 규칙.
 */
object DocText {
    /**
     * Maps review-reason codes to readable phrases; meta() prints the raw code for any code not
     * listed here.
     */
    val REASONS = mapOf(
        "no_evidence" to "근거 구간 없음", "quote_mismatch" to "인용이 전사에 없음",
        "owner_unverified" to "담당자 확인", "due_unverified" to "기한 확인",
        "number_unverified" to "숫자 확인", "guess" to "추정",
    )

    /**
     * Yields a value only for a JSON string with non-blank content, so numbers, arrays and blank
     * strings all give null and the callers' fallbacks apply.
     */
    private fun stringField(item: DocItem, name: String): String? =
        (item.fields[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifBlank { null }

    /** table 항목의 셀들. */
    private fun cellList(item: DocItem): List<String> =
        (item.fields["cells"] as? JsonArray)?.map {
            (it as? JsonPrimitive)?.contentOrNull ?: ""
        } ?: emptyList()

    /** 항목 문장 뒤에 붙는 작은 메타 조각들: action 의 담당/기한, decision 의 결정자,
     *  quote 의 화자, 확인 필요 사유. */
    fun meta(section: DocSection, item: DocItem): List<String> = buildList {
        if (section.type == "action") {
            add("담당 " + (stringField(item, "owner") ?: "미정"))
            // Action items always get both parts, with "미정" when a value is missing; due_date wins
            // over due_raw.
            add("기한 " + (stringField(item, "due_date") ?: stringField(item, "due_raw") ?: "미정"))
        }
        if (section.type == "decision") stringField(item, "decided_by")?.let { add("결정 $it") }
        if (section.type == "quote") item.speaker?.let { add(it) }
        // Reasons ["guess", "x"] give "확인 필요: 추정, x".
        if (item.needsReview) add("확인 필요: " + item.reviewReasons.joinToString(", ") { REASONS[it] ?: it })
    }

    /**
     * With label "A", text "Buy" and meta ["담당 미정", "기한 미정"], the result is "A: Buy (담당 미정, 기한
     * 미정)"; with no label and no meta it is the text alone.
     */
    private fun line(section: DocSection, item: DocItem): String {
        val meta = meta(section, item)
        val label = DocRules.label(section, item)
        val lab = if (label == null) "" else "$label: "
        val tail = if (meta.isEmpty()) "" else " (" + meta.joinToString(", ") + ")"
        return lab + item.text + tail
    }

    /** 결과물 전체를 문단으로. dateText 가 비어 있으면 일시 줄을 뺀다. */
    fun document(doc: Document, dateText: String = ""): String {
        val out = mutableListOf(doc.header.title ?: "제목 없음")
        if (dateText.isNotEmpty()) out += "일시: $dateText"
        if (!doc.header.place.isNullOrBlank()) out += "장소: ${doc.header.place}"
        // Attendees are listed only for the meeting kind.
        if (doc.header.kind == "meeting" && doc.header.attendees.isNotEmpty())
            out += "참석: " + doc.header.attendees.joinToString(", ")
        // The blank entry separates the header from the first section.
        out += ""

        for (section in doc.sections) {
            out += "[${section.title}]"
            // An empty section prints "없음" and a blank line, then moves to the next section.
            if (section.items.isEmpty()) { out += listOf("없음", ""); continue }
            var group: String? = null
            section.items.forEachIndexed { i, item ->
                val g = item.groupTitle
                // A subheading is written only when groupTitle differs from the previous one, so a
                // run of items sharing a title sits under one heading; a null title keeps the
                // current group.
                if (section.type == "grouped" && g != null && g != group) { group = g; out += listOf(g) }
                // grouped 항목은 소제목 아래에 "· " 로 들여쓴다.
                when {
                    section.type == "table" -> {          // 빈 셀은 빼고, 셀이 없으면 본문으로 대신한다
                        // Non-primitive cells became "" in cellList and are dropped here, so cells
                        // ["a", "", "b"] print "· a → b".
                        val cells = cellList(item).filter { it.isNotEmpty() }
                        out += "· " + (if (cells.isEmpty()) item.text else cells.joinToString(" → "))
                    }
                    else -> {
                        // Prose items and the lead item chosen by DocRules.isLead print flush;
                        // every other item gets the "· " bullet.
                        val nested = section.type != "prose" && !DocRules.isLead(section, i)
                        out += (if (nested) "· " else "") + line(section, item)
                    }
                }
            }
            out += ""
        }
        // The trim removes the blank line each section leaves at the end, then a single newline is
        // appended.
        return out.joinToString("\n").trim('\n') + "\n"
    }

    /** 스크립트 문단: `00:03:41 이름` 다음 줄에 본문. timeOf 는 offset→시각 변환. */
    fun script(t: Transcript, timeOf: (Long) -> String): String {
        val names = t.speakers.associateBy { it.id }
        // Names print only with more than one speaker; a null or unknown speakerId prints the time
        // alone.
        val multi = t.speakers.size > 1
        return ScriptRules.paragraphs(t.segments).joinToString("\n\n") { p ->
            val who = if (multi) p.speakerId?.let { names[it] }?.name?.let { " $it" } ?: "" else ""
            "${timeOf(p.startMs)}$who\n${p.text}"
        } + "\n"
    }

    /** 흐름 요약: "주제\n· bullet\n· bullet" 블록들을 빈 줄로 잇는다. */
    fun topics(s: TopicSummary): String =
        s.topics.joinToString("\n\n") { t ->
            (listOf(t.title.ifBlank { "요약" }) + t.bullets.map { "· $it" }).joinToString("\n")
        } + "\n"
}
