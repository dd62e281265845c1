/*
 * Draws the recording screen's bottom control bar: a pause/resume toggle on the left, a rounded
 * pill of four icon buttons in the middle, and a stop button on the right. Every look and enabled
 * state is read from the given RecordingUi, and each tap is only forwarded to its callback, so the
 * bar keeps no state of its own. While r.stopping is true, the pause, stop, bookmark and memo
 * controls are disabled.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelradex.RecordingUi
import com.pelradex.tr

@Composable private fun Controls(
    r: RecordingUi,
    modifier: Modifier,
    onPause: () -> Unit, onStop: () -> Unit, onContext: () -> Unit,
    onBookmark: () -> Unit, onMemo: () -> Unit, onLanguage: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // One shared size for the four middle buttons, so they line up evenly inside the pill.
    val pill = 44.dp
    Row(
        modifier.fillMaxWidth().navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측: 일시정지/재시작 (단일 토글)
        Box(
            Modifier.size(60.dp).clip(CircleShape)
                .background(if (r.paused) recordRed.copy(alpha = 0.14f) else cs.surfaceVariant)
                .clickable(enabled = !r.stopping, role = Role.Button, onClick = onPause)
                .semantics { contentDescription = if (r.paused) tr("이어서 녹음", "Resume recording") else tr("일시정지", "Pause") },
            contentAlignment = Alignment.Center,
        ) {
            // The icon passes null as its description because the enclosing Box's semantics
            // already give the label. While paused it shows Play in red, naming the action a tap
            // will take rather than the current state.
            Icon(if (r.paused) Ico.Play else Ico.Pause, null, 24.dp, if (r.paused) recordRed else cs.onSurface)
        }
        // This spacer and the matching one after the pill have equal weight, so leftover width
        // splits evenly and the pill sits centred between the two fixed 60dp buttons.
        Spacer(Modifier.weight(1f))
        // 중앙: 맥락 · 북마크 · 메모 · 문서 언어
        Row(
            Modifier.clip(CircleShape).background(cs.background)
                .border(1.dp, cs.outlineVariant, CircleShape)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Context and language get no enabled argument, unlike bookmark and memo, so
            // r.stopping does not gate them here.
            IconBtn(Ico.Lines, tr("맥락 입력", "Add context"), size = pill, onClick = onContext)
            IconBtn(Ico.Bookmark, tr("북마크", "Bookmark"), enabled = !r.stopping, size = pill, onClick = onBookmark)
            IconBtn(Ico.Pen, tr("메모", "Memo"), enabled = !r.stopping, size = pill, onClick = onMemo)
            IconBtn(Ico.Globe, tr("문서 언어", "Document language"), size = pill, onClick = onLanguage)
        }
        Spacer(Modifier.weight(1f))
        // 우측: 녹음 종료
        Box(
            Modifier.size(60.dp).clip(CircleShape).background(cs.primary)
                .clickable(enabled = !r.stopping, role = Role.Button, onClick = onStop).semantics {
                    contentDescription = tr("끝내기", "Stop")
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Ico.Stop, null, 22.dp, cs.onPrimary) }
    }
}
