package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.pelradex.AppController
import com.pelradex.DetailUi
import com.pelradex.api.DocItem
import com.pelradex.api.DocSection
import com.pelradex.api.Document
import com.pelradex.api.Recording
import com.pelradex.note.DocRules
import com.pelradex.note.NoteTime
import com.pelradex.tr
import com.pelradex.templateName

@Composable
fun Loading() {
    // The 80dp top padding with TopCenter alignment places the spinner near the top of the screen
    // rather than in its middle.
    Box(Modifier.fillMaxSize().padding(top = 80.dp), contentAlignment = Alignment.TopCenter) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}

@Composable
fun ProgressView(rec: Recording, onRetry: () -> Unit, onTranscript: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // A recording counts as failed only when its status is exactly "failed". Below, "waiting"
    // counts as transcription (step 1). Any other progress value falls back on transcriptReady:
    // ready gives step 2, otherwise step 1.
    val failed = rec.status == "failed"
    // 지금 진행 중인 단계: 0 올리기, 1 전사, 2 정리
    val step = when (rec.progress) {
        "uploading" -> 0; "transcribing" -> 1; "organizing" -> 2
        "waiting" -> 1; else -> if (rec.transcriptReady) 2 else 1
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            if (failed) tr("문서를 만들지 못했습니다", "Couldn't make the document")
            else tr("문서를 만들고 있습니다", "Making the document"),
            style = MaterialTheme.typography.titleLarge,
        )

        // The upload text switches to the finished wording once step passes 0. For example,
        // progress "transcribing" gives step 1, so the upload row shows the uploaded sentence.
        val upload = if (step > 0) tr("녹음이 서버에 안전하게 올라갔습니다", "The recording is safely uploaded")
            else tr("폰에 있는 녹음을 올리는 중입니다. 다 올라갈 때까지 폰에서 지우지 않습니다", "Uploading the recording from your phone. It stays on the phone until fully uploaded")
        val steps = listOf(
            tr("올리기", "Upload") to upload,
            tr("전사", "Transcribe") to tr("말을 글로 옮기고 화자를 나눕니다", "Turns speech into text and separates speakers"),
            tr("정리", "Organize") to tr("양식에 맞춰 정리하고 근거를 확인합니다", "Organizes it by template and checks sources"),
        )
        // Each index is compared with step: below it is done, equal is current, unless failed. On
        // failure with progress "organizing" (step 2), steps 0 and 1 show checks, and step 2 shows
        // neither spinner nor check, only its number "3", with no description.
        steps.forEachIndexed { i, (t, desc) ->
            val done = i < step
            val cur = i == step && !failed
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(28.dp).clip(CircleShape)
                        .background(if (done) cs.primary else if (cur) cs.surfaceVariant else cs.surfaceContainerLow),
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        cur -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        done -> Icon(Ico.Check, null, 16.dp, cs.onPrimary)
                        else -> Text("${i + 1}", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(t, fontWeight = if (cur) FontWeight.Bold else FontWeight.Normal)
                    // Descriptions appear only for done or current steps, so later steps show just
                    // their title.
                    if (cur || done) Text(desc, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
                }
            }
        }

        if (failed) {
            // The too-quiet case is detected by a substring of the error message. The == true
            // comparison makes a missing error or message count as false.
            val tooQuiet = rec.error?.message?.contains("말소리를 찾지 못함") == true
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(warnSoft()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the generic failure branch below offers a Retry button. The too-quiet
                // branch shows explanation text only.
                if (tooQuiet) {
                    Text(tr("녹음에서 말소리를 찾지 못했습니다.", "No speech was found in the recording."))
                    Text(
                        tr("조용한 곳이었거나 마이크가 가려져 있었을 수 있습니다. 녹음은 서버에 그대로 있습니다.",
                           "It may have been quiet or the mic was covered. The recording is still on the server."),
                        style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant,
                    )
                } else {
                    // When there is no error message, a generic sentence is shown instead.
                    Text(rec.error?.message ?: tr("알 수 없는 문제가 생겼습니다.", "Something went wrong."))
                    Text(
                        tr("녹음은 서버에 그대로 있습니다. 실패한 단계부터 다시 시도합니다.",
                           "The recording is still on the server. Retrying starts from the failed step."),
                        style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant,
                    )
                    Button(onClick = onRetry) { Text(tr("다시 시도", "Retry")) }
                }
            }
        } else {
            // etaText can yield null, in which case no estimate line is drawn.
            etaText(rec.etaAt)?.let { Text(it, fontWeight = FontWeight.Bold) }
            Hint(tr("이 화면을 닫아도 됩니다.", "You can close this screen."))
        }

        // This button depends only on transcriptReady, so it also appears after a failure once the
        // transcript exists.
        if (rec.transcriptReady) {
            SmallButton(tr("원본 먼저 보기", "View source first"), onClick = onTranscript)
        }
    }
}

/**
 * 완성된 문서를 섹션별로 그린다.
 */
@Composable
fun DocumentView(
    doc: Document,
    c: AppController,
    startedAt: String,
    header: @Composable () -> Unit,
) {
    // A non-null pair here opens ItemDialog at the end of this function. The dialog's onClose sets
    // it back to null.
    var editing by remember { mutableStateOf<Pair<DocSection, DocItem>?>(null) }
    // Flipped by tapping the review banner. When true, only items with needsReview are listed.
    var onlyReview by remember { mutableStateOf(false) }
    // The list ends with 170dp of padding below its last entry.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 170.dp)) {
        item { header() }

        // The attendee line appears only for "meeting" documents that list at least one attendee.
        if (doc.header.kind == "meeting" && doc.header.attendees.isNotEmpty()) {
            item {
                Hint(
                    tr("참석", "Attendees") + ": " + doc.header.attendees.joinToString(", "),
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                )
            }
        }

        // The banner appears only when reviewCount is positive. Its right-hand label names the
        // mode a tap will switch to.
        if (doc.reviewCount > 0) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(14.dp)).background(warnSoft())
                        .clickable { onlyReview = !onlyReview }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tr("확인 필요 ${doc.reviewCount}건", "Needs review: ${doc.reviewCount}"),
                        Modifier.weight(1f), color = warnColor(), fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (onlyReview) tr("전체 보기", "Show all") else tr("이것만 보기", "Show only these"),
                        color = warnColor(), style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        for (section in doc.sections) {
            // withIndex runs before filter, so i keeps the item's position in the full section.
            // For items [a, b(review), c] in review-only mode, the result is [(1, b)], and
            // DocRules.isLead receives 1, not 0.
            val items = section.items.withIndex().filter { (_, it) -> !onlyReview || it.needsReview }
            // In review-only mode, sections without flagged items are skipped entirely. In normal
            // mode, an empty section still gets its heading and the "None" line.
            if (onlyReview && items.isEmpty()) continue
            // LazyColumn keys must be unique across the whole list. The h-, e- and g- prefixes
            // keep heading, empty-line and group keys apart from one another.
            item(key = "h-${section.key}") {
                // 표 양식은 열 제목을 머리에 붙인다.
                val colNote = if (section.type == "table" && section.columns != null && items.isNotEmpty())
                    "  (${section.columns.joinToString(" / ")})" else ""
                // The column note is added only for table sections that have columns and visible
                // rows. For example, columns ["Name", "Date"] give "Title  (Name / Date)". The
                // headline style is used with titleLarge's font size.
                Text(
                    section.title + colNote,
                    Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 6.dp),
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                    ),
                )
            }
            if (items.isEmpty()) {
                item(key = "e-${section.key}") {
                    Text(
                        tr("없음", "None"),
                        Modifier.padding(start = 20.dp, bottom = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // lastGroup resets per section. A group heading is emitted whenever the title differs
            // from the last emitted one, so titles A, A, B, A produce headings A, B, A. An item
            // with a null groupTitle leaves lastGroup unchanged, so A, null, A gives one heading.
            var lastGroup: String? = null
            for ((i, docItem) in items) {
                // 묶음 제목은 묶음이 바뀔 때만 붙인다.
                if (section.type == "grouped" && docItem.groupTitle != null && docItem.groupTitle != lastGroup) {
                    lastGroup = docItem.groupTitle
                    // The group heading is keyed by the id of the first item shown under it.
                    item(key = "g-${section.key}-${docItem.id}") {
                        Text(
                            docItem.groupTitle,
                            Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 4.dp),
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
                item(key = docItem.id) {
                    // lead is computed inside the item lambda from the original index, so
                    // filtering does not change which item counts as lead.
                    val lead = DocRules.isLead(section, i)
                    // Tapping stores the section and item pair, which opens the dialog on the next
                    // composition.
                    ItemRow(section, docItem, lead) { editing = section to docItem }
                }
            }
        }

        if (doc.sections.isEmpty()) {
            item {
                Hint(tr("문서에 내용이 없습니다.", "The document is empty."), Modifier.padding(20.dp))
            }
        }

        item {
            Hint(
                tr("양식", "Template") + ": " + templateName(doc.template.id, doc.template.name),
                Modifier.padding(start = 20.dp, top = 24.dp),
            )
        }
    }

    // The section half of the pair is ignored; only the item reaches the dialog.
    editing?.let { (_, item) ->
        ItemDialog(item, startedAt, c) { editing = null }
    }
}

/**
 * 한 항목. 누르면 onClick이 불린다.
 */
@Composable
private fun ItemRow(section: DocSection, item: DocItem, lead: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val needs = item.needsReview
    // Bullets appear for every section type except "prose", and never for a lead item.
    val bullet = section.type != "prose" && !lead
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(start = 20.dp, end = 20.dp, top = 5.dp, bottom = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (bullet) {
            Text("•", Modifier.width(18.dp), style = MaterialTheme.typography.bodyLarge)
        }
        Column(Modifier.weight(1f)) {
            // head comes from DocRules.label, but only the default branch below uses it.
            val head = DocRules.label(section, item)
            Text(
                buildAnnotatedString {
                    when (section.type) {
                        "qa" -> {
                            // Q&A items draw the "question" field in bold. If the field is absent,
                            // the line reads just "Q. ".
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Q. ${item.field("question").orEmpty()}\n") }
                            append("A. ${item.text}")
                        }
                        "term" -> {
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(item.field("term").orEmpty()) }
                            append(": "); append(item.text)
                        }
                        "quote" -> append("“${item.text}”")
                        "table" -> {
                            // 표 한 줄은 빈칸을 뺀 열을 화살표로 잇는다.
                            val row = item.cells().filter { it.isNotBlank() }.joinToString("  →  ")
                            // Blank cells are dropped before joining, so ["Kim", "", "Fri"]
                            // becomes "Kim  →  Fri". If every cell is blank, the item text is
                            // shown instead.
                            append(row.ifEmpty { item.text })
                        }
                        else -> {
                            // Any type not matched above, such as "action" or "decision", takes
                            // this branch: an optional bold label followed by the text.
                            if (head != null) {
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("$head: ") }
                            }
                            append(item.text)
                        }
                    }
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // 항목 아래 붙는 부가 정보(담당·기한 등).
            val meta = buildList {
                // Action items always list an owner and a due value, falling back to the TBD text.
                // Due prefers due_date, then due_raw.
                if (section.type == "action") {
                    add(tr("담당", "Owner") + " " + (item.field("owner") ?: tr("미정", "TBD")))
                    add(tr("기한", "Due") + " " + (item.field("due_date") ?: item.field("due_raw") ?: tr("미정", "TBD")))
                }
                if (section.type == "decision") {
                    // For decisions, the decided-by entry is added only when that field is
                    // present.
                    item.field("decided_by")?.let { add(tr("결정 $it", "Decided by $it")) }
                }
                if (section.type == "quote") {
                    item.speaker?.let { add(it) }
                }
                // The example field is checked for every section type, not only one.
                item.field("example")?.let { add(tr("예: $it", "e.g. $it")) }
                // Locked items get an "Edited" marker.
                if (item.locked) add(tr("직접 고침", "Edited"))
            }
            // The meta line is drawn only when at least one entry was added above.
            if (meta.isNotEmpty()) {
                Text(meta.joinToString("  ·  "),
                    Modifier.padding(top = 2.dp), color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Reason codes are translated through REASONS, and a code with no entry is shown
            // as-is.
            if (needs) {
                Text(
                    tr("확인 필요: ", "Needs review: ") +
                        item.reviewReasons.joinToString(", ") { REASONS[it] ?: it },
                    Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).background(warnSoft())
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = warnColor(), style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun ItemDialog(item: DocItem, startedAt: String, c: AppController, onClose: () -> Unit) {
    // The draft is remembered by item.id. Opening another item resets it, while a change to the
    // same item's text keeps the current draft.
    var draft by remember(item.id) { mutableStateOf(item.text) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (item.needsReview) tr("확인 필요", "Needs review") else tr("항목", "Item")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (item.needsReview) {
                    Text(
                        item.reviewReasons.joinToString(", ") { REASONS[it] ?: it },
                        color = warnColor(),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Field(draft, { draft = it }, tr("항목 글", "Item text"), minLines = 3)
                // Only the first evidence entry is used, for its time, its quote, and both
                // buttons.
                val ev = item.evidence.firstOrNull()
                if (ev != null) {
                    // The time comes from NoteTime.wall with startedAt and the evidence start. The
                    // quote is appended only when present.
                    Text(
                        "${tr("근거", "Source")} ${NoteTime.wall(startedAt, ev.startMs)}" +
                            (ev.quote?.let { "  “$it”" } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each button calls the AppController first and then closes the dialog,
                        // which clears editing in DocumentView.
                        SmallButton(tr("▶ 여기부터 듣기", "▶ Play from here")) {
                            c.play(ev.startMs); onClose()
                        }
                        SmallButton(tr("원본에서 보기", "View in source")) {
                            c.showEvidence(ev); onClose()
                        }
                    }
                } else {
                    Hint(tr("근거가 된 전사 구간이 없습니다.", "No source transcript segment."))
                }
                // Clear calls deleteItem straight away, with no extra confirmation step.
                TextButton(onClick = { c.deleteItem(item.id); onClose() }) { Text(tr("비우기", "Clear")) }
            }
        },
        confirmButton = {
            if (draft.trim() != item.text && draft.isNotBlank()) {
                // Save appears when the trimmed draft differs from the item text and is not blank,
                // and the trimmed text is what gets saved. For text "Ship v2" and draft "Ship v2
                // ", trimming makes them equal, so no Save button appears.
                Button(onClick = { c.editItem(item.id, draft.trim()); onClose() }) { Text(tr("이대로 하기", "Save")) }
            } else if (item.needsReview) {
                // With no saveable edit, only review items get a confirm button, which calls
                // confirmItem. Other items show none.
                Button(onClick = { c.confirmItem(item.id); onClose() }) { Text(tr("이대로 두기", "Keep as is")) }
            }
        },
        dismissButton = { TextButton(onClose) { Text(tr("닫기", "Close")) } },
    )
}

// ─────────────────────────────────────────────────────────────────────────
// 할 일
// ─────────────────────────────────────────────────────────────────────────

@Composable
fun TodoList(d: DetailUi, c: AppController, onClose: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Dropped to-dos are hidden. If nothing is left, a centred hint is shown and the function
    // returns before building the list.
    val todos = d.todos.filter { it.status != "dropped" }
    if (todos.isEmpty()) {
        Hint(tr("이 노트에서 나온 할 일이 없습니다.", "No to-dos from this note."),
            Modifier.fillMaxWidth().padding(32.dp), center = true)
        return
    }
    LazyColumn(Modifier.fillMaxWidth()) {
        // Rows are keyed by to-do id, so each row's remembered draft follows its to-do when the
        // list changes.
        items(todos, key = { it.id }) { todo ->
            val draft = remember(todo.id, todo.text) { mutableStateOf(todo.text) }
            // The draft above is keyed on both id and content, so new content from the controller
            // replaces any unsaved local edit.
            Column(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // The icon reflects status "done". Tapping hands the whole to-do to toggleTodo.
                    IconButton(onClick = { c.toggleTodo(todo) }) {
                        Icon(
                            if (todo.status == "done") Ico.CheckCircle else Ico.Circle,
                            tr("완료 표시", "Mark done"),
                            color = if (todo.status == "done") cs.primary else cs.onSurfaceVariant,
                        )
                    }
                    Field(
                        draft.value, { draft.value = it },
                        placeholder = tr("할 일", "To-do"),
                        singleLine = false, minLines = 1, maxLines = 3,
                        modifier = Modifier.weight(1f),
                    )
                    // This is the same rule as the dialog's Save button: enabled only for a
                    // non-blank trimmed draft that differs from the stored text.
                    IconButton(
                        enabled = draft.value.trim() != todo.text && draft.value.isNotBlank(),
                        onClick = { c.editFinishTodo(todo, draft.value.trim()) },
                    ) { Icon(Ico.Check, tr("저장", "Save")) }
                }
                // The owner is shown if present. Due prefers dueDate over dueRaw. "Done by
                // you" appears only for done to-dos whose completionChannel is "user".
                val meta = buildList {
                    todo.owner?.let { add(it) }
                    (todo.dueDate ?: todo.dueRaw)?.let { add(tr("기한 $it", "Due $it")) }
                    if (todo.status == "done" && todo.completionChannel == "user")
                        add(tr("직접 완료", "Done by you"))
                }
                if (meta.isNotEmpty()) {
                    Text(meta.joinToString("  ·  "),
                        Modifier.padding(start = 44.dp),
                        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The buttons wrap onto a second line when they don't fit.
                FlowRow(Modifier.padding(start = 36.dp)) {
                    // Any status starting with "suggested" offers Accept and Decline. Every other
                    // status, including "done", offers Cancel. Accepting opens the to-do; declining
                    // and cancelling drop it, which hides it from this list.
                    if (todo.status.startsWith("suggested")) {
                        TextButton(onClick = { c.setTodoStatus(todo, "open") }) { Text(tr("받기", "Accept")) }
                        TextButton(onClick = { c.setTodoStatus(todo, "dropped") }) { Text(tr("거절", "Decline")) }
                    } else {
                        TextButton(onClick = { c.setTodoStatus(todo, "dropped") }) { Text(tr("취소", "Cancel")) }
                    }
                    // Shows the note's document tab and closes the to-do sheet over it.
                    TextButton(onClick = { c.setTab(0); onClose() }) { Text(tr("문서에서 보기", "View in document")) }
                    // The calendar button is shown only while calendarExportedAt is null.
                    if (todo.calendarExportedAt == null) {
                        TextButton(onClick = { c.exportTodoToCalendar(todo) }) { Text(tr("일정으로", "To calendar")) }
                    }
                }
                // A divider follows every row, including the last one.
                HorizontalDivider()
            }
        }
    }
}
