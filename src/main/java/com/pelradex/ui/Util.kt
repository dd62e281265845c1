/*
 * Defines the app's light and dark visual theme and the localized text formatters the UI shows.
 * NotesTheme resolves the theme setting to a dark flag, builds a Material color scheme from the
 * matching token set, and installs it with the shared shapes and typography. It also publishes the
 * flag through LocalDark, so isDark, warnColor and warnSoft return values that agree with that
 * scheme. The formatters turn milliseconds, ISO-8601 instants, note kinds, reason codes and
 * DocItem JSON fields into display strings, choosing Korean or English text through tr.
 */
package com.pelradex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.pelradex.I18n
import com.pelradex.api.DocItem
import com.pelradex.note.NoteTime
import com.pelradex.tr

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Color tokens resolved from the palette. */
private class Tokens(val bg: Color, val surface: Color, val sunken: Color, val outline: Color, val text: Color, val textSecondary: Color, val textTertiary: Color, val accent: Color, val onAccent: Color, val danger: Color, val onDanger: Color, val caution: Color, val cautionSoft: Color)

/**
 * Colors are passed by position, so their order must match the Tokens constructor parameters, and
 * DarkTokens must list its colors in the same order.
 */
private val LightTokens = Tokens(
    Color(0xFFFFFFFF), Color(0xFFF6F6F7), Color(0xFFECECEE),
    Color(0xFFE7E7EA), Color(0xFF111113), Color(0xFF3F3F44),
    Color(0xFF85858C), Color(0xFF1F1F21), Color(0xFFFFFFFF),
    Color(0xFFD23B30), Color(0xFFFFFFFF), Color(0xFF9A5B00),
    Color(0xFFFDF1D7),
)

private val DarkTokens = Tokens(
    Color(0xFF0D0D0E), Color(0xFF19191B), Color(0xFF232326),
    Color(0xFF2C2C30), Color(0xFFF2F2F3), Color(0xFFB9B9BF),
    Color(0xFF7E7E86), Color(0xFFF2F2F3), Color(0xFF111113),
    Color(0xFFF2B8B5), Color(0xFF111113), Color(0xFFF0C36A),
    Color(0xFF3A2E14),
)

/**
 * A fixed color that stays the same in light and dark themes.
 */
val RecordRed = Color(0xFFD23B30)

private val NotesType = Typography(
    displaySmall = TextStyle(fontSize = 28.sp, fontWeight = FontWeight(800), letterSpacing = (-0.025).em, lineHeight = 37.sp),
    headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight(800), letterSpacing = (-0.025).em, lineHeight = 33.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight(700), letterSpacing = (-0.02).em, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight(700), letterSpacing = (-0.015).em, lineHeight = 26.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight(700), letterSpacing = (-0.01).em, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight(400), letterSpacing = (-0.01).em, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight(400), letterSpacing = 0.em, lineHeight = 22.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight(500), letterSpacing = 0.em, lineHeight = 17.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight(600), letterSpacing = (-0.01).em, lineHeight = 20.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight(600), letterSpacing = 0.em, lineHeight = 16.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight(500), letterSpacing = 0.em, lineHeight = 16.sp),
)

private val NotesShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp), small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp), large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/** Whether the active theme is dark. */
private val LocalDark = staticCompositionLocalOf { false }

/** Build the Material scheme from the theme tokens. */
private fun scheme(t: Tokens, dark: Boolean): ColorScheme {
    // The base scheme supplies every role that the copy below does not override.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // The primary, secondary and tertiary roles all take the same accent, so each Material
    // component shares one highlight color.
    return base.copy(
        primary = t.accent, onPrimary = t.onAccent, primaryContainer = t.sunken, onPrimaryContainer = t.text,
        secondary = t.accent, onSecondary = t.onAccent, secondaryContainer = t.sunken, onSecondaryContainer = t.text,
        tertiary = t.accent, onTertiary = t.onAccent, tertiaryContainer = t.sunken, onTertiaryContainer = t.text,
        background = t.bg, onBackground = t.text, surface = t.bg, onSurface = t.text,
        surfaceVariant = t.sunken, onSurfaceVariant = t.textSecondary, surfaceTint = t.bg,
        outline = t.textTertiary, outlineVariant = t.outline,
        error = t.danger, onError = t.onDanger, errorContainer = t.cautionSoft, onErrorContainer = t.text,
        inverseSurface = t.accent, inverseOnSurface = t.onAccent, inversePrimary = t.onAccent,
        surfaceContainerLowest = t.bg, surfaceContainerLow = t.surface, surfaceContainer = t.surface,
        surfaceContainerHigh = t.surface, surfaceContainerHighest = t.sunken,
    )
}

@Composable
fun NotesTheme(theme: String = "system", content: @Composable () -> Unit) {
    // Any value other than "dark" or "light" follows the system setting, including the default
    // "system" and any unknown string.
    val dark = when (theme) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    // Providing the flag here lets isDark and the warn colors below agree with the scheme chosen
    // on the next line.
    CompositionLocalProvider(LocalDark provides dark) {
        MaterialTheme(colorScheme = scheme(if (dark) DarkTokens else LightTokens, dark), shapes = NotesShapes, typography = NotesType) {
            // Text and icons that set no colour of their own take the theme's foreground.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground, content = content)
        }
    }
}

/** Readers for the current theme's values. */
@Composable fun isDark(): Boolean = LocalDark.current
/**
 * Reads the caution token directly because the color scheme has no role for it. Outside
 * NotesTheme, LocalDark falls back to false, so light values are returned.
 */
@Composable fun warnColor(): Color = if (LocalDark.current) DarkTokens.caution else LightTokens.caution
@Composable fun warnSoft(): Color = if (LocalDark.current) DarkTokens.cautionSoft else LightTokens.cautionSoft

// ── localized formatters ──────────

fun clock(ms: Long): String {
    // Integer division truncates, so partial seconds are dropped. For example, 3,725,000 ms gives
    // s=3725, h=1, m=2, sec=5 and the result "1:02:05". 65,000 ms gives "01:05".
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    val pad = { n: Long -> n.toString().padStart(2, '0') }
    return if (h > 0) "$h:${pad(m)}:${pad(sec)}" else "${pad(m)}:${pad(sec)}"
}

/**
 * Returns an empty string for null. Otherwise it uses the largest unit that fits, in whole
 * minutes: 5,400,000 ms is 90 minutes and gives "1 hr 30 min". 59,999 ms is under one minute and
 * gives "59 sec".
 */
fun durationText(ms: Long?): String = when {
    ms == null -> ""
    ms / 1000 / 60 >= 60 -> {
        val m = ms / 1000 / 60
        tr("${m / 60}시간 ${m % 60}분", "${m / 60} hr ${m % 60} min")
    }
    ms / 1000 / 60 >= 1 -> {
        val m = ms / 1000 / 60
        tr("${m}분", "$m min")
    }
    else -> tr("${ms / 1000}초", "${ms / 1000} sec")
}

/**
 * Instant.parse needs an offset or Z. Any failure, including a parse error, yields an empty string
 * instead of throwing.
 */
fun whenText(iso: String?): String {
    if (iso == null) return ""
    return runCatching {
        val dt = Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
        val date = dt.date.toString()
        val mm = date.split("-")[1]; val dd = date.split("-")[2]
        // The Korean branch builds a 12-hour clock by hand. Hour 13 with minute 5 becomes "오후
        // 1:05", and hour 0 becomes 12 with "오전". toInt strips the leading zero from the month and
        // day.
        if (I18n.isEnglish) "${NoteTime.enMonthDay(dt.date)}, " +
            NoteTime.hourMinute(dt, "en")
        else "${mm.toInt()}월 ${dd.toInt()}일 ${if (dt.hour < 12) "오전" else "오후"} " +
                "${if (dt.hour % 12 == 0) 12 else dt.hour % 12}:${dt.minute.toString().padStart(2, '0')}"
    }.getOrDefault("")
}

fun etaText(iso: String?): String? {
    if (iso == null) return null
    // A time already in the past gives a negative duration, which falls into the sec <= 20 branch.
    // An unparseable string returns null.
    val left = runCatching { Instant.parse(iso) - Clock.System.now() }.getOrNull() ?: return null
    val sec = left.inWholeSeconds
    val min = sec / 60
    return when {
        sec <= 20 -> tr("곧 끝납니다", "Almost done")
        min < 1 -> tr("1분 안에 끝납니다", "Done in under a minute")
        else -> tr("약 ${min + 1}분 남았습니다", "About ${min + 1} min left")
    }
}

/**
 * Any kind other than "lecture" is labelled as a meeting.
 */
fun kindText(kind: String): String = if (kind == "lecture") tr("강의", "Lecture") else tr("회의", "Meeting")

/**
 * Because this is a getter, the map is rebuilt on every access, so the labels follow the current
 * language.
 */
val REASONS: Map<String, String>
    get() = mapOf(
        "no_evidence" to tr("근거 구간 없음", "No source segment"),
        "quote_mismatch" to tr("인용이 전사에 없음", "Quote not in transcript"),
        "owner_unverified" to tr("담당자 확인", "Check owner"),
        "due_unverified" to tr("기한 확인", "Check due date"),
        "number_unverified" to tr("숫자 확인", "Check number"),
        "guess" to tr("추정", "Inferred"),
    )

/**
 * Returns null when the field is missing, is not a primitive, is a number or boolean, or is a
 * blank string.
 */
fun DocItem.field(name: String): String? =
    (fields[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/**
 * Non-primitive and null elements become empty strings, so cell positions are kept. A missing or
 * non-array field gives an empty list.
 */
fun DocItem.cells(): List<String> =
    (fields["cells"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull ?: "" } ?: emptyList()
