/*
 * Routes each NoteSheetKind to its sheet and hands every sheet the same DetailUi, AppController
 * and onClose callback. Only the More sheet also receives onOpen, so it is the one sheet that can
 * switch to another kind.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.api.FolderInfo
import com.pelradex.api.Me
import com.pelradex.api.Recording
import com.pelradex.api.Speaker
import com.pelradex.api.TemplateInfo
import com.pelradex.note.DOC_LANGUAGES
import com.pelradex.note.NoteTime
import com.pelradex.plural
import com.pelradex.templateName
import com.pelradex.tr

// Picks and shows the sheet for each kind.
@Composable
fun NoteSheets(kind: NoteSheetKind, d: DetailUi, c: AppController, onOpen: (NoteSheetKind) -> Unit, onClose: () -> Unit) {
    when (kind) {
        NoteSheetKind.More -> MoreSheet(d, c, onOpen, onClose)
        NoteSheetKind.Todos -> NoteSheet(tr("할 일", "To-dos"), onClose) {
            // The 520dp height cap keeps a long to-do list from making the sheet taller than that.
            Box(Modifier.heightIn(max = 520.dp)) { TodoList(d, c, onClose) }
        }
        NoteSheetKind.Template -> TemplateSheet(d, c, onClose)
        NoteSheetKind.Ask -> AskSheet(d, c, onClose)
        NoteSheetKind.Speakers -> SpeakersSheet(d, c, onClose)
        NoteSheetKind.Share -> NoteSheet(tr("노트 공유", "Share note"), onClose) {
            SheetGroup {
                // Each row runs its controller action first and then calls onClose, so the sheet
                // is dismissed after the share or email has been started.
                SheetRow(tr("내용 공유", "Share content"), Ico.Share,
                    sub = tr("문서를 글로 다른 앱에 보냅니다", "Send the document as text to another app"),
                    onClick = { c.shareNote(); onClose() })
                SheetRow(tr("이메일로 보내기", "Send by email"), Ico.Mail,
                    sub = tr("메일 앱의 새 편지에 넣습니다", "Puts it in a new message in your mail app"),
                    onClick = { c.emailNote(); onClose() })
            }
        }
        NoteSheetKind.Folder -> FolderSheet(d, c, onClose)
    }
}

/*
 * Builds the "More" sheet for a recording's detail view from the contents below: copy, speakers,
 * the context editor, folder, to-dos and delete. Each action either
 * calls AppController, hands off to another sheet through onOpen, or sets local state that shows a
 * sheet or dialog drawn after the sheet. Deletion goes through a confirmation flag.
 * Finished actions call onClose.
 */
/*
 * Builds the contents of a note's action sheets: the more menu, the context editor and the buttons
 * for confirming a delete. The menu and editor share state with the caller through MutableState
 * holders. A non-null contextState marks context editing, and the editor sets it back to null on
 * save. confirmDeleteState is set true from the menu and false by either confirmation button. Rows
 * that need their own sheet call onOpen with a NoteSheetKind, and note changes go through
 * AppController.
 */

// --- More sheet ---------------------------------------------------------

/** 하단 시트(MoreSheet) — 내용 복사, 화자, 주제/참석자 맥락 편집, 폴더, 할 일, 노트 삭제 */
@Composable
private fun MoreSheet(d: DetailUi, c: AppController, onOpen: (NoteSheetKind) -> Unit, onClose: () -> Unit) {
    val rec = d.recording
    // Null hides the context editor; a non-null value is the stored context the editor starts
    // from.
    val contextState = remember { mutableStateOf<String?>(null) }
    val confirmDeleteState = remember { mutableStateOf(false) }
    NoteSheet(tr("더보기", "More"), onClose) {
        // Scrolls, so the last rows stay reachable when the sheet is cut to the screen's height.
        SheetScroll { moreSheetContent(c, onClose, d, onOpen, rec, contextState, confirmDeleteState) }
    }
    // 맥락 편집 — 주제·참석자·자주 나오는 이름(문서를 다시 만들 때 참고)
    contextState.value?.let { text ->
        // The editable value is seeded once from the loaded text, and edits stay local until Save
        // hands them to the controller.
        val valueState = remember { mutableStateOf(text) }
        NoteSheet(null, { contextState.value = null }) {
            contextInputSheet(c, onClose, valueState, contextState)
        }
    }
    // The delete dialog is a sibling of the sheet, so it can show while the sheet is still open.
    if (confirmDeleteState.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteState.value = false },
            title = { Text(tr("이 노트를 삭제할까요?", "Delete this note?")) },
            text = { Text(tr(
                "문서와 전사, 할 일을 함께 지웁니다. 되돌릴 수 없습니다.",
                "This deletes the document, transcript and to-dos with it. Cannot be undone."
            )) },
            confirmButton = { confirmDeleteButton(onClose, c, confirmDeleteState) },
            dismissButton = { cancelDeleteButton(confirmDeleteState) },
        )
    }
}

@Composable
fun ColumnScope.moreSheetContent(
    c: AppController, onClose: () -> Unit, d: DetailUi, onOpen: (NoteSheetKind) -> Unit,
    rec: Recording?, contextState: MutableState<String?>, confirmDeleteState: MutableState<Boolean>,
) {
    SheetGroup {
        // Copies the note, then closes the sheet.
        SheetRow(tr("내용 복사", "Copy content"), Ico.Copy) { c.copyNote(); onClose() }
    }
    SheetGroup {
        SheetRow(tr("화자 이름 바꾸기", "Rename speakers"), Ico.People,
            enabled = !d.transcript?.speakers.isNullOrEmpty()) { onOpen(NoteSheetKind.Speakers) }
        // The subtitle shows at most the first 40 characters of the saved context, and none when
        // there is no recording or context.
        SheetRow(tr("맥락 입력", "Add context"), Ico.Lines, sub = rec?.context?.take(40)) {
            // Stores the current context, or an empty string when there is none; any non-null
            // value, even an empty one, starts editing, while null means no editing.
            contextState.value = rec?.context ?: ""
        }
        SheetRow(tr("폴더에 넣기", "Move to folder"), Ico.Folder, sub = rec?.folder) {
            onOpen(NoteSheetKind.Folder)
        }
        // Counts only to-dos whose status is exactly "open"; with zero open the subtitle is
        // hidden, otherwise it shows the count, e.g. 3 open gives "남은 할 일 3개".
        val open = d.todos.count { it.status == "open" }
        SheetRow(tr("할 일", "To-dos"), Ico.Todo,
            sub = if (open > 0) tr("남은 할 일 ${open}개", "${plural(open, "to-do")} left") else null,
        ) { onOpen(NoteSheetKind.Todos) }
    }
    SheetGroup {
        // Only raises the confirmation flag; the delete itself happens in confirmDeleteButton.
        SheetRow(tr("노트 삭제", "Delete note"), Ico.Trash, destructive = true) { confirmDeleteState.value = true }
    }
}

// --- Context input sheet ------------------------------------------------

@Composable
fun contextInputSheet(
    c: AppController,
    onClose: () -> Unit,
    valueState: MutableState<String>,
    contextState: MutableState<String?>,
) {
    Column(
        Modifier.padding(16.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("맥락 입력", "Add context"), style = MaterialTheme.typography.titleMedium)
        Text(tr(
            "링크, 참가자 정보, 노트 방향 같은 자료를 적어 두면 노트 생성에 함께 반영돼요.",
            "Add links, participant details, or notes on the direction to include when generating the note.",
        ), style = MaterialTheme.typography.bodySmall)
        Surface(color = SurfColor, shape = RoundedCornerShape(12.dp)) {
            BasicTextField(
                value = valueState.value,
                onValueChange = { valueState.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(12.dp),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = ColorFg),
                decorationBox = { inner ->
                    if (valueState.value.isEmpty()) {
                        Text(tr("여기에 붙여넣으세요", "Paste here"),
                            style = MaterialTheme.typography.bodyLarge, color = ColorFgFaint)
                    }
                    inner()
                },
            )
        }
        // Saves the text first, then clears contextState to end editing, then closes.
        Button(
            onClick = {
                c.saveContext(valueState.value)
                contextState.value = null
                onClose()
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text(tr("저장", "Save"), fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(8.dp))
    }
}

// --- Delete confirmation ------------------------------------------------

@Composable
fun confirmDeleteButton(onClose: () -> Unit, c: AppController, confirmDeleteState: MutableState<Boolean>) {
    // The flag is reset first so the dialog is gone before the note is deleted and the sheet
    // closes.
    TextButton(
        onClick = { confirmDeleteState.value = false; onClose(); c.deleteNote() },
    ) { Text(tr("삭제", "Delete"), color = MaterialTheme.colorScheme.error) }

}

@Composable
fun cancelDeleteButton(confirmDeleteState: MutableState<Boolean>) {
    // Cancelling only resets the flag and does not call any onClose.
    TextButton(onClick = { confirmDeleteState.value = false }) { Text(tr("취소", "Cancel")) }
}

// --- Template sheet -----------------------------------------------------

/*
 * Renders a sheet for picking a template and a writing language, then hands both to the controller
 * to rebuild the document. All state belongs to the caller: range holds the tab index, list the
 * templates to show, pick the chosen template id and lang the chosen language. Tapping a row
 * writes pick, the language chooser writes lang, and the button reads both through remakeDocument.
 */

/**
 * Holds the template sheet's state: the tab, the picked template (starting at the current one)
 * and the writing language (starting at the account's document language). The list shows the
 * templates for the note's kind; the account's own ones have the scope "user".
 */
@Composable
private fun TemplateSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    val me = c.me.collectAsState()
    val range = remember { mutableStateOf(0) }
    val current = d.document?.template?.id ?: d.recording?.templateId
    val pick = remember { mutableStateOf(current) }
    val lang = remember { mutableStateOf(me.value?.docLanguage ?: "ko") }
    val kind = d.recording?.kind ?: "lecture"
    val list = d.templates.filter { it.kind == kind }.filter {
        when (range.value) { 1 -> it.scope != "user"; 2 -> it.scope == "user"; else -> true }
    }
    NoteSheet(tr("양식 바꾸기", "Change template"), onClose, true) {
        TemplateSheetContent(range, list, pick, current, c, onClose, lang, me)
    }
}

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

/*
 * Builds the Ask AI
 * sheet. The Ask AI query text lives in one remembered state, which is passed to the sheet content
 * and read or written through small helpers.
 */

/*
 * Renders a sheet for asking questions about one note: a scrollable area listing each ask with its
 * answer and source buttons, then an input row that sends new questions through the controller.
 * Before any ask exists, it shows sample questions that send when tapped. Sending depends on the
 * recording's transcript being ready. The draft is kept with rememberSaveable and cleared after
 * each send. Tapping a source shows that evidence through the controller and then closes the
 * sheet.
 */

/* 「이 노트에 묻기」 — 답변은 저장하지 않는다. */

/* ───────────────────────────── 노트에 묻기. */

@Composable
private fun AskSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    // The state is remembered so the typed query survives recomposition. It starts empty.
    val qState = rememberSaveable { mutableStateOf("") }
    val cs = MaterialTheme.colorScheme
    val rec = d.recording
    val samples = listOf(
        tr("\uc8fc\uc694 \ub0b4\uc6a9\uc744 \uc54c\ub824 \uc918", "What are the main points?"),
        tr("\uc815\ud574\uc9c4 \uac83\uc744 \uc54c\ub824 \uc918", "What was decided?"),
        tr("\ud574\uc57c \ud560 \uc77c\uc744 \uc815\ub9ac\ud574 \uc918", "List the to-dos")
    )
    NoteSheet(tr("AI\uc5d0\uac8c \ubb3b\uae30", "Ask AI"), onClose, true) {
        // The query state and onClose are passed down so the content can read or set the query and
        // dismiss the sheet.
        askSheetContent(d, rec, samples, c, cs, onClose, qState)
    }
}

/**
 * Calls c.ask only when the query is non-blank, so a blank query sends nothing and is not reset.
 */
private fun sendQuestionIfNotBlank(c: AppController, q: MutableState<String>) {
    if (q.value.isNotBlank()) {
        c.ask(q.value)
        q.value = ""
    }
}

/**
 * Unlike the helper above, this calls c.ask without checking for blank text.
 */
private fun sendQuestion(c: AppController, q: MutableState<String>) {
    c.ask(q.value)
    q.value = ""
}

/** The Ask sheet's body, laid out in the sheet's column; [qState] holds the draft question. */
@Composable
private fun ColumnScope.askSheetContent(
    d: DetailUi, rec: Recording?, samples: List<String>, c: AppController, cs: ColorScheme,
    onClose: () -> Unit, qState: MutableState<String>,
) {
    // Draft question; it is reset to empty right after each send, from either the keyboard action
    // or the send button.
    var q by qState
    SheetScroll(Modifier.heightIn(min = 160.dp, max = 460.dp).padding(horizontal = 20.dp)) {
        if (d.asks.isEmpty()) {
            // A null recording counts as not ready, so the hint appears and the sample rows below
            // stay disabled.
            if (rec == null || !rec.transcriptReady) {
                Hint(tr("전사가 끝나면 이 노트에 대해 물을 수 있습니다.", "You can ask about this note once the transcript is ready."), Modifier.padding(vertical = 8.dp))
            }
            // 예시 질문은 누르면 바로 보낸다.
            samples.forEach { s ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = rec != null && rec.transcriptReady) { c.ask(s) }.padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ico.Spark, size = 16.dp); Spacer(Modifier.width(12.dp))
                    Text(s, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // Asks render in list order, so a new question appears at the bottom with a spinner until
        // its answer arrives.
        d.asks.forEach { a ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(a.question, Modifier.clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainerLow)
                    .padding(horizontal = 14.dp, vertical = 9.dp), fontWeight = FontWeight.Bold)
                // A null answer means the request is still pending; failed is checked only once an
                // answer exists, so a failure's message is the answer text shown in the error
                // color.
                if (a.answer == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp)); Hint(tr("답을 만드는 중…", "Writing an answer…"))
                    }
                } else if (a.failed) {
                    Text(a.answer, color = cs.error, style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(a.answer, style = MaterialTheme.typography.bodyLarge)
                }
                val ev = a.evidence
                if (ev.isNotEmpty()) FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shows at most four sources. Each label joins the recording's start time with
                    // the evidence's startMs, and rec may be passed as null. Evidence is shown
                    // before the sheet is closed.
                    ev.take(4).forEach { e -> SmallButton(tr("근거", "Source") + " " + NoteTime.wall(rec?.startedAt, e.startMs)) { c.showEvidence(e); onClose() } }
                }
            }
        }
        // The note appears only after at least one question has been asked.
        if (d.asks.isNotEmpty()) Hint(tr("질문과 답은 저장하지 않습니다. 답은 전사에 있는 내용만으로 만듭니다.", "Questions and answers aren't saved. Answers use only what's in the transcript."),
            Modifier.padding(vertical = 8.dp))
    }
    // imePadding keeps the input row above the on-screen keyboard.
    Row(Modifier.fillMaxWidth().imePadding().padding(start = 16.dp, top = 8.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Typed text is cut to 500 characters. The keyboard action sends any non-blank draft and
        // clears it.
        Field(q, { q = it.take(500) }, tr("이 노트에 대해 궁금한 것을 물어보세요.", "Ask anything about this note."),
            Modifier.weight(1f), onSubmit = { sendQuestionIfNotBlank(c, qState) })
        Spacer(Modifier.width(8.dp))
        // 보낼 수 있을 때만 버튼이 켜진 색으로 바뀐다.
        val can = q.isNotBlank() && !d.asking && rec != null && rec.transcriptReady
        Box(Modifier.size(44.dp).clip(CircleShape).background(if (can) cs.primary else cs.surfaceVariant)
            .clickable(enabled = can, role = Role.Button) { sendQuestion(c, qState) }, contentAlignment = Alignment.Center) {
            Icon(Ico.Send, tr("보내기", "Send"), 20.dp, if (can) cs.onPrimary else cs.outline)
        }
    }
}

// --- Speakers sheet -----------------------------------------------------

/*
 * Renders two bottom sheets: one lists the transcript's speakers and opens a rename dialog, and
 * one moves the recording to a folder or opens a new-folder dialog. Each dialog's visibility lives
 * in remembered MutableState, set from a sheet row and cleared on dismiss. Each dialog is composed
 * after its sheet, outside the sheet's content. The two top-level ask helpers send the query to
 * AppController.ask, then clear it.
 */

@Composable
private fun SpeakersSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    // Speaker whose rename dialog is open, or null when none is.
    val renaming = remember { mutableStateOf<Speaker?>(null) }
    NoteSheet(tr("\ud654\uc790 \uc774\ub984 \ubc14\uafb8\uae30", "Rename speakers"), onClose) {
        SheetGroup {
            // When there is no transcript or no speaker list, the group renders with no rows.
            d.transcript?.speakers?.forEach { sp ->
                SheetRow(
                    sp.name,
                    Ico.Person,
                    sub = if (sp.confirmed) null
                    else tr("\uc774\ub984\uc744 \uc815\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4", "No name set"),
                    onClick = remember(sp) { { renaming.value = sp } }
                )
            }
        }
        Hint(
            tr(
                "\ud55c \ubc88 \ubc14\uafb8\uba74 \uc804\uc0ac \uc804\uccb4\uc640 \ubb38\uc11c\uc5d0 \ud568\uaed8 \uc801\uc6a9\ub429\ub2c8\ub2e4.",
                "A change applies to the whole transcript and the document."
            ),
            Modifier.padding(horizontal = 24.dp, vertical = 6.dp)
        )
    }
    // The dialog shows whenever renaming holds a speaker; confirming passes that speaker's id and
    // the typed name to renameSpeaker, and dismissing sets renaming back to null.
    renaming.value?.let { sp ->
        SpeakerDialog(
            sp,
            remember(sp, c) { { name: String -> c.renameSpeaker(sp.id, name) } },
            remember { { renaming.value = null } }
        )
    }
}

/** The name field starts at the speaker's current name; Save sends the trimmed name, then closes. */
@Composable
private fun SpeakerDialog(sp: Speaker, onRename: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember(sp.id) { mutableStateOf(sp.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("화자 이름", "Speaker name")) },
        text = { Field(name, { name = it }, tr("이름", "Name")) },
        confirmButton = {
            TextButton(onClick = { onRename(name.trim()); onDismiss() }, enabled = name.isNotBlank()) {
                Text(tr("저장", "Save"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("취소", "Cancel")) } },
    )
}

// --- Folder sheet -------------------------------------------------------

@Composable
private fun FolderSheet(d: DetailUi, c: AppController, onClose: () -> Unit) {
    // Collecting as State makes the sheet recompose each time c.folders emits a new list.
    val folders = c.folders.collectAsState()
    // Null when there is no recording or it has no folder.
    val now = d.recording?.folder
    // Whether the new-folder name dialog is shown.
    val naming = remember { mutableStateOf(false) }
    NoteSheet(tr("\ud3f4\ub354\uc5d0 \ub123\uae30", "Move to folder"), onClose) {
        FolderSheetScroll(now, folders, c, onClose, naming)
    }
    if (naming.value) {
        // Remembered inside the if, so this text leaves the composition when the dialog closes and
        // starts empty the next time it opens.
        val name = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = remember { { naming.value = false } },
            confirmButton = { FolderSaveButton(c, onClose, name, naming) },
            dismissButton = { FolderCancelButton(naming) },
            title = { Text(tr("\uc0c8 \ud3f4\ub354", "New folder")) },
            text = { FolderNameField(name) }
        )
    }
}

/*
 * Composables for choosing a note's folder: a height-capped scrolling list where tapping a row
 * moves the note through AppController.moveToFolder and then closes the sheet, plus a naming mode
 * driven by the shared naming flag. The name state is owned by the caller and shared by the field
 * and the Save button. Save moves the note, leaves naming mode and closes; Cancel only leaves
 * naming mode.
 */

@Composable private fun ColumnScope.FolderSheetScroll(
    now: String?, folders: State<List<FolderInfo>>, c: AppController,
    onClose: () -> Unit, naming: MutableState<Boolean>,
) {
    SheetScroll(Modifier.heightIn(max = 420.dp)) {
        SheetGroup {
            // Rows come in the order of the folder list; tapping the current folder (the checked
            // row) only closes, without calling moveToFolder.
            folders.value.forEach { f ->
                SheetRow(f.name, Ico.Folder, trailing = {
                    if (f.name == now) Icon(Ico.Check, size = 18.dp)
                }) { if (f.name != now) c.moveToFolder(f.name); onClose() }
            }
            // Switches to naming mode and keeps the sheet open.
            SheetRow(tr("새 폴더…", "New folder…"), Ico.Plus) { naming.value = true }
        }
        // The removal group appears only when the note has a folder; passing null to moveToFolder
        // clears it.
        if (now != null) SheetGroup {
            SheetRow(tr("폴더에서 빼기", "Remove from folder"), Ico.Close) {
                c.moveToFolder(null); onClose()
            }
        }
    }
}

@Composable private fun FolderNameField(name: MutableState<String>) {
    // Folder names are capped at 60 characters.
    Field(name.value, { name.value = it.take(60) },
        tr("폴더 이름", "Folder name"))
}

@Composable private fun FolderSaveButton(
    c: AppController, onClose: () -> Unit, name: MutableState<String>, naming: MutableState<Boolean>,
) {
    // Disabled while the name is blank, so "   " cannot be saved, but a name like " Work " is
    // passed on untrimmed.
    TextButton(
        onClick = { c.moveToFolder(name.value); naming.value = false; onClose() },
        enabled = name.value.isNotBlank(),
    ) {
        Text(tr("저장", "Save"), style = TypeBody, color = Accent, fontWeight = FontWeight.SemiBold)
    }
}

@Composable private fun FolderCancelButton(naming: MutableState<Boolean>) {
    // Leaves the typed name in its state.
    TextButton(onClick = { naming.value = false }) {
        Text(tr("취소", "Cancel"), style = TypeBody, color = TextSecondary, fontWeight = FontWeight.Medium)
    }
}
