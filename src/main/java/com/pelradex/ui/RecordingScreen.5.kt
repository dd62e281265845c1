/*
 * Renders script lines for a recording screen in Compose. Each ScriptBlock stacks a TimeLabel, the
 * line's text and, when a translation pair is passed, a TranslationLine that puts a bordered label
 * chip beside the translated text or a status message. All content comes from parameters, so no
 * state is shared between the pieces.
 */
package com.pelradex.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelradex.note.NoteTime
import com.pelradex.rec.LiveTranslation
import com.pelradex.rec.TranslationState
import com.pelradex.tr

/** Small offset label shown above a script line; [ms] is formatted by [NoteTime.offset],
 * and an absent value renders as an empty label. */
@Composable
private fun TimeLabel(ms: Long?) {
    // A null ms and a null result from NoteTime.offset both fall back to the empty string.
    Text(
        ms?.let { NoteTime.offset(it) ?: "" } ?: "",
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/** One script line with its start time label and its optional translation. */
@Composable
private fun ScriptBlock(
    startMs: Long,
    text: String,
    translation: Pair<LiveTranslation, String>? = null,
) {
    Column {
        TimeLabel(startMs)
        Text(text, style = MaterialTheme.typography.bodyLarge)
        // The pair's first value supplies the translation's text and state, and the second becomes
        // the chip label. A null pair draws nothing below the line.
        if (translation != null) TranslationLine(translation.first, translation.second)
    }
}

@Composable
private fun TranslationLine(t: LiveTranslation, label: String) {
    Row(
        modifier = Modifier.padding(top = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The padding before border sits outside the outline and nudges the chip down by 2dp. The
        // padding after border adds space inside the circle-shaped outline.
        Text(
            label,
            modifier =
                Modifier
                    .padding(top = 2.dp)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.width(8.dp))
        // Branch order matters. Non-empty text is shown even when the state is Failed. The failure
        // message appears only for empty text with state Failed, and empty text in any other state
        // shows the "Translating…" placeholder.
        when {
            t.text.isNotEmpty() ->
                Text(
                    t.text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            t.state == TranslationState.Failed ->
                Text(
                    tr("번역하지 못했습니다", "Couldn't translate"),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium,
                )
            else ->
                Text(
                    tr("번역 중…", "Translating…"),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
    }
}
