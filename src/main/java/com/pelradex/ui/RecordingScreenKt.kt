/*
 * Shows the live transcript while recording. When there is no text yet it shows a status
 * placeholder; otherwise it shows a lazy list of closed paragraphs, then an "open" item for text
 * still being spoken, then an "end" item with hints. Two effects share the `following` flag and
 * the list state: one sets the flag when a scroll ends, and the other jumps to the last item on
 * each content change while the flag is set. Every message is passed to `tr` in Korean and
 * English.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelradex.tr
import com.pelradex.rec.LiveStatus
import com.pelradex.rec.LiveUi
import com.pelradex.rec.TranslateUi

@Composable
private fun LiveView(
    live: LiveUi,
    translation: TranslateUi,
    paused: Boolean, mode: Int, onRetrySummary: (String) -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    // Starts true so the first text scrolls into view, and it stays true until the user scrolls
    // away from the bottom.
    val following = remember { mutableStateOf(true) }
    val openText = live.openText
    // Keep following new text only while the list is scrolled to the bottom.
    LaunchedEffect(listState.isScrollInProgress) {
        // The flag is judged only once a scroll has settled, so a drag in progress never flips it
        // back and forth.
        if (!listState.isScrollInProgress) {
            following.value = !listState.canScrollForward
        }
    }
    // Any change in paragraphs, open text, partial text, mode or translation restarts this effect.
    LaunchedEffect(live.paragraphs, openText, live.partial, mode, translation.items) {
        if (following.value) {
            // Index paragraphs.size + 1 is the "end" item: with 3 paragraphs at 0 to 2, "open" is
            // 3 and "end" is 4.
            listState.scrollToItem(live.paragraphs.size + 1)
        }
    }
    val cs = MaterialTheme.colorScheme
    // The placeholder is drawn only when `live.isEmpty`; for `On` it also depends on whether
    // recording is paused.
    val placeholder = when (live.status) {
        LiveStatus.Off -> tr("실시간 글 없이 녹음하고 있습니다.\n끝내면 문서로 만들 수 있습니다.", "Recording without live text.\nYou can make a document when you finish.")
        LiveStatus.Unavailable -> tr("지금은 실시간 글을 볼 수 없습니다.\n녹음은 계속되고, 끝나면 문서로 만들어집니다.", "Live text isn't available right now.\nRecording continues and becomes a document when you finish.")
        LiveStatus.Reconnecting -> tr("서버에 연결되면 여기에 글이 나타납니다", "Text will appear here once connected to the server")
        LiveStatus.Connecting -> tr("실시간 글을 준비하고 있습니다", "Preparing live text")
        LiveStatus.On -> if (paused) {
            tr("일시정지 중입니다", "Paused")
        } else {
            tr("말을 시작하면 여기에 글이 나타납니다", "Start speaking and text will appear here")
        }
    }
    Box(modifier = modifier) {
        if (live.isEmpty) {
            Text(
                placeholder,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = cs.onSurfaceVariant, textAlign = TextAlign.Center,
            )
        } else {
            // Partial, not-yet-final words are drawn at 45% of the normal text colour.
            val dim = cs.onSurface.copy(alpha = 0.45f)
            LazyColumn(
                modifier = Modifier.fillMaxSize(), state = listState,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying by paragraph id keeps each row's identity as new paragraphs are appended.
                items(live.paragraphs, key = { it.id }) { paragraph ->
                    liveParagraphItem(paragraph, mode, onRetrySummary, translation)
                }
                // This item always exists, even when it draws nothing, so the scroll target index
                // stays at paragraphs.size + 1.
                item(key = "open") {
                    if (mode == 1 && (openText.isNotEmpty() || live.partial.isNotEmpty())) {
                        Column {
                            // The time comes from the first open segment, and it is null when
                            // there are none.
                            TimeLabel(live.open.firstOrNull()?.startMs)
                            Text(
                                text = buildAnnotatedString {
                                    append(openText)
                                    if (live.partial.isNotEmpty()) {
                                        withStyle(SpanStyle(color = dim)) {
                                            // A space is added only when open text comes before
                                            // the partial, so "hello" plus "wor" shows "hello wor"
                                            // with "wor" dimmed.
                                            append(if (openText.isEmpty()) live.partial else " " + live.partial)
                                        }
                                    }
                                },
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    } else if (mode == 0 && (openText.isNotEmpty() || live.partial.isNotEmpty())) {
                        // Mode 0 shows a hint instead of the raw open text; any other mode shows
                        // nothing here.
                        Hint(tr("지금 이야기는 문단이 닫히면 요약됩니다.", "The current part is summarized when its paragraph closes."))
                    }
                }
                item(key = "end") {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The translation-stopped note is stacked above the status hint.
                        if (translation.stopped) {
                            Hint(tr("번역을 멈췄습니다. 번역 단추에서 언어를 다시 고르면 이어서 옮깁니다.", "Translation stopped. Pick a language again from the Translate button to continue."))
                        }
                        Hint(
                            if (live.status == LiveStatus.Unavailable) {
                                tr("실시간 글이 멈췄습니다. 녹음은 계속됩니다.", "Live text stopped. Recording continues.")
                            } else {
                                tr("실시간 글과 요약은 미리 보기입니다. 끝나면 더 정확하게 다시 만듭니다.", "Live text and summaries are previews. They're remade more accurately when you finish.")
                            },
                        )
                    }
                }
            }
        }
    }
}
