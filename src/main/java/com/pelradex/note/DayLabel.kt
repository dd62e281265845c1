/*
 * Builds the day labels for note lists. text gives the full divider, while short drops the weekday
 * in Korean or uses a month-day form in English. Both check for today, then yesterday, then fall
 * back to a date that shows the year only when it differs from today's year.
 */
package com.pelradex.note

import com.pelradex.I18n
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus

/** Day divider label: 오늘 / 어제 / MM.dd / yyyy.MM.dd followed by the Korean weekday; English in "en". */
object DayLabel {
    private val WEEKDAYS = listOf("월요일", "화요일", "수요일", "목요일", "금요일", "토요일", "일요일")

    /** WEEKDAYS is indexed by ISO weekday 1(Mon)..7(Sun) minus one. */
    fun text(date: LocalDate, today: LocalDate, lang: String = I18n.lang): String {
        if (lang == "en") {
            if (date == today) return "Today"
            if (date == today.minus(1, DateTimeUnit.DAY)) return "Yesterday"
            return NoteTime.dayText(date, "en") + if (date.year == today.year) "" else ", ${date.year}"
        }
        val wk = WEEKDAYS[date.dayOfWeek.isoDayNumber - 1]
        if (date == today) return "오늘 $wk"
        if (date == today.minus(1, DateTimeUnit.DAY)) return "어제 $wk"
        // LocalDate.toString gives ISO year-month-day with hyphens, so splitting yields the
        // zero-padded year, month and day parts.
        val (y, m, d) = date.toString().split("-")
        val md = "$m.$d"
        return (if (date.year == today.year) md else "$y.$md") + " $wk"
    }

    fun short(date: LocalDate, today: LocalDate, lang: String = I18n.lang): String {
        if (lang == "en") {
            if (date == today) return "Today"
            if (date == today.minus(1, DateTimeUnit.DAY)) return "Yesterday"
            return NoteTime.enMonthDay(date) + if (date.year == today.year) "" else ", ${date.year}"
        }
        // The Korean full label puts the weekday after a space, so the text before the first space
        // keeps only the day part.
        return text(date, today, "ko").substringBefore(" ")
    }
}
