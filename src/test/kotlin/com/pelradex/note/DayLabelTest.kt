/*
 * Checks DayLabel's long and short day dividers in Korean and English against a fixed today. Today
 * and yesterday get words, other days of the same year drop the year, and earlier years keep it.
 */
package com.pelradex.note

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Day dividers of the note lists. */
class DayLabelTest {
    /**
     * A fixed date keeps the expected weekdays and the year cut the same on whatever day the test
     * runs.
     */
    private val today = LocalDate(2026, 7, 17)   // a Friday

    @Test
    fun todayYesterdayThisYearAndOtherYears() {
        val days = listOf(today, LocalDate(2026, 7, 16), LocalDate(2026, 1, 5), LocalDate(2025, 12, 31))
        assertEquals(listOf("오늘 금요일", "어제 목요일", "01.05 월요일", "2025.12.31 수요일"), days.map { DayLabel.text(it, today, "ko") })
        assertEquals(listOf("오늘", "어제", "01.05", "2025.12.31"), days.map { DayLabel.short(it, today, "ko") })
        assertEquals(listOf("Today", "Yesterday", "Mon, Jan 5", "Wed, Dec 31, 2025"), days.map { DayLabel.text(it, today, "en") })
        assertEquals(listOf("Today", "Yesterday", "Jan 5", "Dec 31, 2025"), days.map { DayLabel.short(it, today, "en") })
        // The day before the first of a month is yesterday too.
        assertEquals("Yesterday", DayLabel.text(LocalDate(2026, 2, 28), LocalDate(2026, 3, 1), "en"))
    }
}
