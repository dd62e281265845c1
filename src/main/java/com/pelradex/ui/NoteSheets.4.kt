/*
 * Renders a sheet for picking a template and a writing language, then hands both to the controller
 * to rebuild the document. All state belongs to the caller: range holds the tab index, list the
 * templates to show, pick the chosen template id and lang the chosen language. Tapping a row
 * writes pick, the language chooser writes lang, and the button reads both through remakeDocument.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.api.Me
import com.pelradex.api.TemplateInfo
import com.pelradex.note.DOC_LANGUAGES
import com.pelradex.templateName
import com.pelradex.tr

@Composable
fun ColumnScope.TemplateSheetContent(range: MutableState<Int>, list: List<TemplateInfo>,
                                     pick: MutableState<String?>, current: String?, c: AppController,
                                     onClose: () -> Unit, lang: MutableState<String>, me: State<Me?>) {
    val tabs = listOf(tr("전체", "All"), tr("기본 양식", "Built-in"), tr("내 양식", "My templates"))
    // Tapping a tab only writes its index into range; this composable never filters list itself,
    // so the rows shown are whatever the caller passes.
    PillTabs(tabs, range.value, false, true,
        Modifier.padding(horizontal = 20.dp)) { range.value = it }
    Hint(
        tr(
            "전사는 그대로 두고 문서만 새로 만듭니다. 직접 고친 항목은 남고, 지금 문서는 이전 판으로 보관됩니다.",
            "Only the document is remade; the transcript stays. Items you edited are kept, and the current document is saved as a previous version."
        ),
        Modifier.padding(horizontal = 22.dp, vertical = 8.dp)
    )
    SheetScroll(Modifier.heightIn(max = 420.dp)) {
        // An empty list says why it is empty.
        if (list.isEmpty()) {
            // Index 2 is the "My templates" tab, so an empty list there means the user has none;
            // on any other tab it is reported as a failed load.
            Hint(
                if (range.value == 2) tr(
                    "내 양식이 없습니다. 맥 앱에서 만들 수 있습니다.",
                    "No templates of your own. You can make them in the Mac app."
                ) else tr("양식을 불러오지 못했습니다.", "Couldn't load templates."),
                Modifier.padding(22.dp)
            )
        }
        for (t in list) {
            // Rows are matched to pick by id, so rows sharing an id would all be highlighted
            // together.
            val on = t.id == pick.value
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) MaterialTheme.colorScheme.surfaceContainerLow else MaterialTheme.colorScheme.background)
                    .clickable { pick.value = t.id }
                    .heightIn(min = 50.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(templateName(t.id, t.name), Modifier.weight(1f),
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                // The current label follows the existing document's template and is independent of
                // the highlighted pick.
                if (t.id == current) Hint(tr("지금 양식  ", "Current  "))
                if (on) Icon(Ico.Check, size = 18.dp)
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Hint(tr("작성 언어", "Language"))
        ChoiceText(lang.value,
            DOC_LANGUAGES
        ) { lang.value = it }
        Spacer(Modifier.width(10.dp))
        // The language compared against falls back to "ko" when me is null. For example, with
        // current and pick both "a", lang "ko" disables the button and lang "en" enables it.
        BigButton(
            tr("문서 다시 만들기", "Remake document"),
            // Enabled only when the template or the language differs from the current document.
            enabled = pick.value != null && !(pick.value == current && lang.value == (me.value?.docLanguage ?: "ko")),
            modifier = Modifier.weight(1f)
        ) { remakeDocument(onClose, pick, c, lang) }
    }
}

private fun remakeDocument(onClose: () -> Unit, pick: MutableState<String?>, c: AppController,
                           lang: MutableState<String>) {
    // With nothing picked it returns before closing, so the sheet stays open.
    val p = pick.value ?: return
    // The sheet is closed before the controller is called.
    onClose()
    c.remakeDocument(p, lang.value)
}
