/*
 * Draws a pill-shaped chip whose every visual and accessibility property follows from one on flag.
 * The flag comes from whether a translation target is set. Background, border, content colour,
 * spoken description and visible label all read that same flag, so they always switch together.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelradex.rec.translateLabel
import com.pelradex.tr

// Pill-shaped toggle for live translation: filled with the primary colour while a
// target language is set, outlined otherwise.
@Composable
private fun TranslateChip(target: String?, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Null is the only off state; any non-null target turns the chip on.
    val on = target != null
    val fg = if (on) cs.onPrimary else cs.onSurface
    // Clip comes before background and clickable so the fill and the press ripple follow the
    // circle. Padding comes last, so the padded area is inside the tap target.
    Row(
        Modifier.clip(CircleShape)
            .background(if (on) cs.primary else Color.Transparent)
            .border(1.dp, if (on) cs.primary else cs.outlineVariant, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // This branch runs only when target is non-null, and the description names the
                // chosen language rather than just the action.
                contentDescription = if (on) {
                    tr("번역: " + translateLabel(target), "Translate: " + translateLabel(target))
                } else {
                    tr("번역(꺼짐)", "Translate (off)")
                }
            }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text share fg, so both contrast with either the filled or the transparent
        // background.
        Icon(Ico.Translate, size = 16.dp, tint = fg)
        Spacer(Modifier.width(5.dp))
        // One ellipsized line keeps a long language label from making the pill taller.
        Text(
            if (on) tr("번역 · " + translateLabel(target), translateLabel(target))
            else tr("번역", "Translate"),
            color = fg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
