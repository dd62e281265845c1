/*
 * Formats clock times, dates and durations in Korean or English, with the language defaulting to
 * I18n.lang and the zone to the system default. ISO instants are parsed leniently: a bad value
 * gives null or falls back to elapsed-offset text instead of throwing.
 */
package com.pelradex.note

import com.pelradex.I18n

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** 시각·날짜·길이 표기. */
object NoteTime {
    /**
     * A null or unparseable string returns null.
     */
    fun local(iso: String?, tz: TimeZone = TimeZone.currentSystemDefault()): LocalDateTime? =
        iso?.let { runCatching { Instant.parse(it).toLocalDateTime(tz) }.getOrNull() }

    fun today(tz: TimeZone = TimeZone.currentSystemDefault()): LocalDate =
        Clock.System.now().toLocalDateTime(tz).date

    /** `03:41` / `1:03:41` */
    fun offset(ms: Long): String {
        // Truncates to whole seconds and adds hours only from one hour up: 221000 ms gives
        // "03:41", 3701000 ms gives "1:01:41".
        val s = (ms / 1000).toInt()
        return (if (s / 3600 > 0) "${s / 3600}:" else "") +
            (s % 3600 / 60).toString().padStart(2, '0') + ":" + (s % 60).toString().padStart(2, '0')
    }

    fun wall(startedAt: String?, offsetMs: Long, tz: TimeZone = TimeZone.currentSystemDefault()): String {
        // Without a parseable start, the result is elapsed offset text rather than a wall-clock
        // time.
        val start = startedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?: return offset(offsetMs)
        val t = start.plus(offsetMs.toDuration(DurationUnit.MILLISECONDS)).toLocalDateTime(tz)
        return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}:${t.second.toString().padStart(2, '0')}"
    }

    // 영어 월/요일 이름은 로케일에 맡기지 않고 직접 둔다.
    private val EN_MONTHS = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
    private val EN_WEEKDAYS = listOf("Mon","Tue","Wed","Thu","Fri","Sat","Sun")
    /**
     * Month and day are read from the ISO "yyyy-mm-dd" form, so month 07 and day 05 give "Jul 5".
     */
    internal fun enMonthDay(d: LocalDate): String { val (_, m, day) = d.toString().split("-"); return "${EN_MONTHS[m.toInt() - 1]} ${day.toInt()}" }
    /**
     * DayOfWeek ordinals start at Monday, which matches the list order; dayText's Korean list
     * relies on the same order.
     */
    internal fun enWeekday(d: LocalDate): String = EN_WEEKDAYS[d.dayOfWeek.ordinal]

    /** 시:분 — 12시간제. "오전 9:03" / "9:03 AM". */
    fun hourMinute(t: LocalDateTime, lang: String = I18n.lang): String {
        // Hour 0 shows as 12 AM and hour 13 as 1 PM; minute 3 pads to "1:03".
        val h12 = t.hour % 12; val hh = if (h12 == 0) 12 else h12
        return if (lang == "en") "$hh:${t.minute.toString().padStart(2, '0')} ${if (t.hour < 12) "AM" else "PM"}"
               else "${if (t.hour < 12) "오전" else "오후"} ${hh}:${t.minute.toString().padStart(2, '0')}"
    }

    /** "7월 17일 (금)" / "Fri, Jul 17". */
    fun dayText(d: LocalDate, lang: String = I18n.lang): String = if (lang == "en") "${enWeekday(d)}, ${enMonthDay(d)}" else {
        val (_, m, day) = d.toString().split("-")
        "${m.toInt()}월 ${day.toInt()}일 (${listOf("월","화","수","목","금","토","일")[d.dayOfWeek.ordinal]})"
    }

    /** 길이 표기 — "42분"/"1시간 5분", 1분 미만은 초. */
    fun length(ms: Long?, lang: String = I18n.lang): String {
        // Null, zero and negative lengths give an empty string.
        if (ms == null || ms <= 0) return ""
        // Minutes are truncated: 3900000 ms is 65 minutes, giving "1시간 5분"; 59999 ms is 0 minutes,
        // giving "59초".
        val m = ms / 60000
        return if (lang == "en") when {
            m >= 60 -> "${m / 60} hr ${m % 60} min"
            m >= 1 -> "$m min"
            else -> "${ms / 1000} sec"
        } else when {
            m >= 60 -> "${m / 60}시간 ${m % 60}분"
            m >= 1 -> "${m}분"
            else -> "${ms / 1000}초"
        }
    }
}
