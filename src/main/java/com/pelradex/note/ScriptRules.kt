/*
 * Splits segments into paragraphs in list order. paragraphStarts marks the idx of each segment
 * that opens a paragraph: on a speaker change, on a gap of PAUSE_MS or more, or after a long run
 * that ends a sentence. paragraphs reuses that set and joins the texts lying between starts.
 */
package com.pelradex.note

import com.pelradex.api.Segment
import com.pelradex.rec.endsSentence

object ScriptRules {
    /** 段落を切る無音の長さ */
    const val PAUSE_MS = 3_000L

    /** 同一話者なら、この時間までは句点が来ても次文を同段落に繋げる */
    const val PARAGRAPH_MS = 30_000L

    /** 段落の**開始**セグメント idx を返す。 */
    fun paragraphStarts(segments: List<Segment>): Set<Int> {
        val starts = mutableSetOf<Int>()
        var last: Segment? = null
        // Reset at every start; the initial zero is never read, because the first segment always
        // starts a paragraph.
        var paraStartMs = 0L
        for (s in segments) {
            val l = last
            val sameSpeaker = l != null && l.speakerId == s.speakerId
            val longPause = l != null && (s.startMs - l.endMs) >= PAUSE_MS
            // 規則3: 同一話者・短い無音でも、段が30秒以上かつ句点で終わっていれば別段落へ剥がす。段が30秒未満 or 文途中なら剥がさずくっつける
            val mayBreak = l != null && (s.startMs - paraStartMs) >= PARAGRAPH_MS && endsSentence(l.text)
            val isParagraphStart = l == null || !sameSpeaker || longPause || mayBreak
            if (isParagraphStart) {
                starts += s.idx
                paraStartMs = s.startMs
            }
            last = s
        }
        return starts
    }

    data class Paragraph(val firstIdx: Int, val startMs: Long, val speakerId: String?, val text: String)

    /**
     * 段落境界は `paragraphStarts` に従い、各段落のテキストを結合する。
     */
    fun paragraphs(segments: List<Segment>): List<Paragraph> {
        val starts = paragraphStarts(segments)
        val out = mutableListOf<Paragraph>()
        for (s in segments) {
            val last = out.lastOrNull()
            if (last == null || s.idx in starts) {
                out += Paragraph(s.idx, s.startMs, s.speakerId, s.text.trim())
            } else {
                // The outer trim keeps an empty first text from leaving a leading space.
                out[out.lastIndex] = last.copy(text = (last.text + " " + s.text.trim()).trim())
            }
        }
        return out
    }
}
