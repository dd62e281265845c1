/*
 * Groups segments into timed text blocks and turns live paragraphs into topics. blocks appends
 * trimmed texts to an open buffer and closes it once it spans SECTION_MIN_MS and SECTION_MIN_CHARS
 * and a cut is allowed. A short leftover is folded into the previous block. fromLive keeps only
 * finished paragraphs that carry content.
 */
package com.pelradex.note

import com.pelradex.api.Segment
import com.pelradex.rec.LiveParagraph
import com.pelradex.rec.SummaryState
import com.pelradex.rec.endsSentence

object TopicRules {
    const val SECTION_MIN_MS = 120_000L
    const val SECTION_MIN_CHARS = 400

    data class Block(val startMs: Long, val endMs: Long, val text: String)

    /** 一定時間・文字数を超え、文末（または十分な長さ）に達したところでブロックを区切る */
    fun blocks(segments: List<Segment>): List<Block> {
        val out = mutableListOf<Block>()
        var curStart = 0L
        var curEnd = 0L
        var curText = StringBuilder()
        var inBuf = false

        for (s in segments) {
            val t = s.text.trim()
            // Blank segments neither open a block nor extend curEnd.
            if (t.isEmpty()) continue
            if (!inBuf) {
                curStart = s.startMs
                inBuf = true
            }
            curEnd = s.endMs
            if (curText.isNotEmpty()) curText.append(' ')
            curText.append(t)

            val durationMs = curEnd - curStart
            val charCount = curText.length
            if (durationMs >= SECTION_MIN_MS && charCount >= SECTION_MIN_CHARS) {
                // Example: after 130 s with 900 characters, the block waits for a sentence end.
                // Once it reaches 1,600 characters (four times the minimum), it is cut anyway.
                if (endsSentence(t) || charCount >= SECTION_MIN_CHARS * 4) {
                    out += Block(curStart, curEnd, curText.toString())
                    curText = StringBuilder()
                    inBuf = false
                }
            }
        }
        if (inBuf) {
            val text = curText.toString()
            val lastBlock = out.lastOrNull()
            // A leftover under 200 characters joins the previous block and extends its endMs. A
            // longer leftover, or one with no block before it, becomes its own block.
            if (lastBlock != null && text.length < SECTION_MIN_CHARS / 2) {
                val merged = lastBlock.copy(endMs = curEnd, text = (lastBlock.text + " " + text))
                out[out.lastIndex] = merged
            } else {
                out += Block(curStart, curEnd, text)
            }
        }
        return out
    }

    /**
     * Returns null when no paragraph qualifies; each topic keeps its paragraph's id, time span,
     * title and bullets.
     */
    fun fromLive(paragraphs: List<LiveParagraph>): TopicSummary? {
        val topics = paragraphs
            .filter { it.summaryState == SummaryState.Done && (it.title.isNotEmpty() || it.bullets.isNotEmpty()) }
            .map { p -> Topic(id = p.id, startMs = p.startMs, endMs = p.endMs, title = p.title, bullets = p.bullets) }
        if (topics.isEmpty()) return null
        return TopicSummary("live", topics)
    }
}
