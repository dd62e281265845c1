/*
 * Draws one live paragraph's summary area in Compose: a time label from its start time, then
 * content chosen by its summary state. The only way back out is onRetrySummary, called with the
 * paragraph's id when the failure prompt is tapped.
 */
package com.pelradex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelradex.rec.LiveParagraph
import com.pelradex.rec.SummaryState
import com.pelradex.tr

// Lays out a paragraph's time label and its summary state
// (bullets, a hint while generating, a retry prompt on failure, or plain text).
@Composable
private fun SummaryBlock(p: LiveParagraph, onRetrySummary: (String) -> Unit) {
    // Cached once so the bullet markers, bullet text and failure prompt all draw from the same
    // theme colors.
    val cs = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TimeLabel(p.startMs)
        when (p.summaryState) {
            SummaryState.Done -> {
                // The title is skipped when empty; an empty bullets list then leaves only the time
                // label.
                if (p.title.isNotEmpty()) Text(p.title, style = MaterialTheme.typography.titleMedium)
                p.bullets.forEach {
                    Row {
                        // The fixed 16.dp marker width starts every bullet's text at the same
                        // indent.
                        Text("•", modifier = Modifier.width(16.dp), color = cs.onSurfaceVariant)
                        Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // While generating, show a hint; on failure, a tappable retry prompt.
            SummaryState.Generating -> Hint(tr("요약하는 중…", "Summarizing…"))
            // Padding follows clickable in the chain, so the tappable area includes the extra
            // vertical space.
            SummaryState.Failed -> Text(
                tr("요약하지 못했습니다. 눌러서 다시 시도", "Couldn't summarize. Tap to retry"),
                modifier = Modifier.clickable { onRetrySummary(p.id) }
                    .padding(vertical = 6.dp),
                color = cs.onSurface,
                style = MaterialTheme.typography.labelMedium
            )
            // Without a summary, show the original text, at most three lines.
            SummaryState.None ->
                Text(
                    p.text, color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 3
                )
        }
    }
}
