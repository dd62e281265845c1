/*
 * Builds pieces of the recording screen in Jetpack Compose: small getters and setters over Compose
 * state holders, a memo input, a context input with an explanatory hint, and a sheet for choosing
 * the document output language. The inputs never keep their own state; each edit is length-capped
 * and written into a MutableState owned by the caller. saveMemo passes non-blank memo text to the
 * controller as a "memo" mark at the given time. The language sheet reads the user's document
 * language from the auth state and closes itself after a pick by setting its open flag to false.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.RecordingUi
import com.pelradex.Settings
import com.pelradex.api.Me
import com.pelradex.note.DOC_LANGUAGES
import com.pelradex.rec.LiveUi
import com.pelradex.rec.TranslateUi
import com.pelradex.tr

/**
 * Each getter returns the holder's current value, so calling one inside a composable makes that
 * composable recompose when the value changes.
 */
private fun recordingUi(s: State<RecordingUi>) = s.value
private fun liveUi(s: State<LiveUi>) = s.value
private fun currentMe(s: State<Me?>) = s.value
private fun currentSettings(s: State<Settings>) = s.value
private fun currentTranslation(s: State<TranslateUi>) = s.value

/**
 * Each setter writes straight into the holder, which recomposes every composable that reads it.
 */
private fun elapsed(s: MutableLongState) = s.longValue
private fun setElapsed(s: MutableLongState, v: Long) { s.longValue = v }
private fun mode(s: MutableState<Int>) = s.value
private fun setMode(s: MutableState<Int>, v: Int) { s.value = v }
private fun memo(s: MutableState<String?>) = s.value
private fun setMemo(s: MutableState<String?>, v: String?) { s.value = v }
private fun context(s: MutableState<String?>) = s.value
private fun setContext(s: MutableState<String?>, v: String?) { s.value = v }
private fun langOpen(s: MutableState<Boolean>) = s.value
private fun setLangOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun translateOn(s: MutableState<Boolean>) = s.value
private fun setTranslateOn(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun bmAt(s: MutableLongState) = s.longValue
private fun setBmAt(s: MutableLongState, v: Long) { s.longValue = v }

@Composable
private fun memoField(lang: String, input: MutableState<String?>) {
    // 메모는 500자까지만 받는다.
    val set: (String) -> Unit = remember { { v -> input.value = v.take(500) } }
    // Because the handler uses take, pasting 600 characters stores only the first 500 in input.
    Field(
        value = lang,
        onChange = set,
        label = tr("지금 나온 이야기에 붙일 메모", "A memo for what's being said now"),
        lines = 3,
    )
}

/**
 * Blank or whitespace-only text adds no mark, but the memo is reset to null either way; for
 * example, saving "   " just clears the memo.
 */
private fun saveMemo(text: String, c: AppController, live_s: Long, memo: MutableState<String?>) {
    if (text.isNotBlank()) c.addMark("memo", text, live_s)
    memo.value = null
}

@Composable
private fun contextField(lang: String, input: MutableState<String?>) {
    // The hint and the field are stacked top to bottom with 8 dp between them and aligned to the
    // start edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Hint(
            text = tr(
                "주제, 참석자, 자주 나오는 이름을 적어 두면 녹음이 끝난 뒤 글을 바로잡고 문서를 만들 때 참고합니다.",
                "Note the topic, attendees, and names that come up often. They're used to correct the text and make the document after recording.",
            ),
        )
        // 맥락 메모는 2000자까지만 받는다.
        val set: (String) -> Unit = remember { { v -> input.value = v.take(2000) } }
        // A 2500-character paste keeps only the first 2000 characters.
        Field(
            value = lang,
            onChange = set,
            label = tr("예: 3주차 인적자원관리, 김 교수", "e.g. Week 3 HR Management, Prof. Kim"),
            lines = 4,
        )
    }
}

// 문서 출력 언어 선택 시트.
@Composable
fun ColumnScope.NoteSheetLanguage(
    c: AppController,
    auth: State<Me?>,
    open: MutableState<Boolean>,
) {
    SheetGroup {
        // Each DOC_LANGUAGES entry is split into a code and a display label, giving one row per
        // language. The checked row is the one matching the user's docLanguage, or "ko" when there
        // is no user or no docLanguage. Tapping a row sends its code to the controller and then
        // closes the sheet.
        DOC_LANGUAGES.forEach { (code, label) ->
            SheetRow(
                label = label,
                trailing = {
                    // 현재 문서 언어에 체크 표시
                    if (code == (currentMe(auth)?.docLanguage ?: "ko")) {
                        Icon(Ico.Check, size = 18.dp)
                    }
                },
                onClick = {
                    c.setDocLanguage(code)
                    open.value = false
                },
            )
        }
    }
    // The hint is placed outside SheetGroup, so it appears below the grouped rows in the enclosing
    // column with its own padding.
    Hint(
        text = tr(
            "녹음이 끝난 뒤 이 언어로 문서를 씁니다.",
            "The document is written in this language after recording.",
        ),
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
    )
}
