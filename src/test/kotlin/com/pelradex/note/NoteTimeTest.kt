/*
 * Pins NoteTime's formats: offsets as mm:ss that gain an hour field only past one hour, and wall
 * times from a recording start plus an offset. It also checks the 12-hour clock, day text and
 * length text in each language.
 */
package com.pelradex.note

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

/** Times shown beside script paragraphs, list rows and the player. */
class NoteTimeTest {
    @Test
    fun offsetsAndWallTimes() {
        // 221 999 ms truncates to 221 s, which is 03:41; 3 701 000 ms is 1 h 1 min 41 s, so the
        // hour shows without padding.
        assertEquals("03:41", NoteTime.offset(221_999))
        assertEquals("1:01:41", NoteTime.offset(3_701_000))
        assertEquals("09:00:05", NoteTime.wall("2026-01-02T09:00:00Z", 5_000, TimeZone.UTC))
        // An unparseable start time falls back to the plain offset.
        assertEquals("00:05", NoteTime.wall("not a time", 5_000, TimeZone.UTC))
    }

    @Test
    fun clockDayAndLengthInBothLanguages() {
        val t = LocalDateTime(2026, 7, 17, 0, 3)
        assertEquals("12:03 AM", NoteTime.hourMinute(t, "en"))
        assertEquals("오후 1:03", NoteTime.hourMinute(LocalDateTime(2026, 7, 17, 13, 3), "ko"))
        assertEquals("Fri, Jul 17", NoteTime.dayText(LocalDate(2026, 7, 17), "en"))
        assertEquals("7월 17일 (금)", NoteTime.dayText(LocalDate(2026, 7, 17), "ko"))
        assertEquals("1시간 5분", NoteTime.length(3_900_000, "ko"))
        assertEquals("59 sec", NoteTime.length(59_999, "en"))
        // A zero length prints nothing, while 59 999 ms truncates to 59 sec above it.
        assertEquals("", NoteTime.length(0, "en"))
    }
}
