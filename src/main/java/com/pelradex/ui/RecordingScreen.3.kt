/*
 * Builds the body of a bottom sheet for choosing live translation: a scrollable group of language
 * rows, a separate Off row and an explanatory hint. Selection state is read from prefsState, while
 * changes go to AppController.setTranslation and to two caller-owned MutableState values. Both
 * kinds of row reset translateState to false, and only a language pick also sets modeState to 1.
 */
package com.pelradex.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.rec.TRANSLATE_LANGUAGES
import com.pelradex.tr

// Sheet content for picking the live translation language: one row per language,
// an "Off" row and a hint below.
@Composable
private fun ColumnScope.recordingSheetContent(
    c: AppController,
    prefsState: State<Settings>,
    translateState: MutableState<Boolean>,
    modeState: MutableState<Int>,
) {
    // These are delegated properties, so assigning translate or mode below writes straight into
    // the caller's MutableState objects.
    val prefs by prefsState
    var translate by translateState
    var mode by modeState

    // 번역 언어 — 특수 행, 항목이 많아 시트 안에서 스크롤(SheetGroup 을 넘지 않게 하된,
    // weight 로 남는 세로 공간만 차지하고 그 안에서 스크롤).
    SheetGroup(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // A row is checked only when translation is on and its code equals translateTo, so with
        // translation off no language row shows a check even if translateTo still holds a code.
        TRANSLATE_LANGUAGES.forEach { (code, label) ->
            SheetRow(
                label = label,
                valueContent = { if (prefs.translate && prefs.translateTo == code) Icon(Ico.Check, size = 18.dp) },
                onClick = {
                    c.setTranslation(code)
                    translate = false; mode = 1
                },
            )
        }
    }

    // Off passes null to setTranslation and leaves mode untouched, unlike a language pick, which
    // sets it to 1.
    SheetGroup {
        SheetRow(
            tr("끄기", "Off"),
            valueContent = { if (!prefs.translate) Icon(Ico.Check, size = 18.dp) },
            onClick = {
                c.setTranslation(null)
                translate = false
            },
        )
    }
    // The hint is a sibling of both groups, so it stays below the scrolling list instead of
    // scrolling with it.
    Hint(tr(
        "말하는 동안 문단이 끝날 때마다 고른 언어로 옮겨 원문 아래에 보입니다. 미리 보기라서 저장하지 않습니다.",
        "Each paragraph is translated into the chosen language as it ends and shown under the original. It's a preview and isn't saved.",
    ), Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
}
