/*
 * The notes half of the stand-in, in memory: accounts (consent, vocabulary, document language),
 * recordings with their chunks, processing stages, transcripts, documents and their edits with
 * undo, speakers, to-dos, folders and templates. Every public call takes the signed-in account
 * and throws [ApiFailure] for the app's error codes. Processing stages follow the clock: after
 * `complete` a recording is uploading, transcribing, organizing and ready, [stepMs] each.
 */
package com.pelradex.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.TreeMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** An API error: HTTP [status] and the `{"error":{"code","message","missing"}}` body. */
class ApiFailure(val status: Int, val code: String, message: String, val missing: List<Int>? = null) : Exception(message)

class Account(val id: String) {
    var consent: ConsentDto? = null
    var docLanguage: String? = null
    var vocabulary: List<String> = emptyList()
}

class NotesStandIn(private val now: () -> Long, private val baseUrl: () -> String) {
    /** How long each processing stage lasts, in milliseconds. */
    @Volatile var stepMs = 1500L

    private class Chunk {
        var bytes: ByteArray? = null
        var contentType = "application/octet-stream"
        var done = false
        var durationMs = 0L
    }

    /** What an edit changed, for undo. */
    private class Snapshot(val label: String, val document: DocumentDto?, val transcript: TranscriptDto?, val todos: List<TodoDto>)

    private class Rec(
        val id: String, val owner: String, val clientId: String, val kind: String,
        val startedAt: String, val created: Long, val key: String, var templateId: String,
    ) {
        var title: String? = null
        var folder: String? = null
        var context: String? = null
        var memo: String? = null
        val chunks = TreeMap<Int, Chunk>()
        var marks: List<MarkDto> = emptyList()
        var endedAt: String? = null
        var completed = false
        var runFrom = 0L        // when the current processing run began
        var firstStage = 0      // the stage it began in (0 after complete, 1 on retry, 2 on regenerate)
        var docDue = false      // the document is (re)made when the run reaches ready
        var failed: RecErrorDto? = null
        var transcript: TranscriptDto? = null
        var document: DocumentDto? = null
        var todosMade = false
        var todos: List<TodoDto> = emptyList()
        val undo = ArrayDeque<Snapshot>()
    }

    private val accounts = HashMap<String, Account>()
    private val recs = LinkedHashMap<String, Rec>()
    private var counter = 0
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }

    val templates = listOf(
        TemplateDto("tpl_meeting_general", "meeting", "일반 회의록", "builtin"),
        TemplateDto("tpl_meeting_onepage", "meeting", "한 장 문서", "builtin"),
        TemplateDto("tpl_meeting_prose", "meeting", "줄글 요약", "builtin"),
        TemplateDto("tpl_lecture_summary", "lecture", "핵심 정리 노트", "builtin"),
        TemplateDto("tpl_lecture_cornell", "lecture", "코넬 노트", "builtin"),
        TemplateDto("tpl_lecture_prose", "lecture", "줄글 요약", "builtin"),
    )

    @Synchronized fun account(id: String): Account = accounts.getOrPut(id) { Account(id) }

    // ── me ──

    // `live`: this server offers live text (its socket still refuses an account without consent).
    @Synchronized fun me(a: Account) = MeDto(
        a.id, canUpload = a.consent?.processing == true, live = true,
        consent = a.consent, docLanguage = a.docLanguage, vocabulary = a.vocabulary,
    )

    @Synchronized fun consent(a: Account, b: JsonObject): MeDto {
        a.consent = ConsentDto(bool(b, "processing") ?: false, bool(b, "overseas") ?: false)
        return me(a)
    }

    @Synchronized fun vocabulary(a: Account, b: JsonObject): MeDto {
        val terms = b["terms"] as? JsonArray ?: throw bad("terms must be a list")
        a.vocabulary = terms.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null } }.distinct()
        return me(a)
    }

    @Synchronized fun docLanguage(a: Account, b: JsonObject): MeDto {
        val l = str(b, "doc_language")?.trim()
        if (l.isNullOrEmpty() || l.length > 10) throw bad("doc_language is required")
        a.docLanguage = l
        return me(a)
    }

    // ── recordings ──

    @Synchronized fun create(a: Account, b: JsonObject): RecordingDto {
        needConsent(a)
        val clientId = str(b, "client_id") ?: throw bad("client_id is required")
        // The same client id gives back the same recording, so a retried create makes no twin.
        recs.values.firstOrNull { it.owner == a.id && it.clientId == clientId }?.let { return dto(it) }
        val kind = str(b, "kind") ?: throw bad("kind is required")
        val r = Rec(
            "rec_" + (++counter), a.id, clientId, kind, str(b, "started_at") ?: iso(now()), now(), hex(),
            if (kind == "lecture") "tpl_lecture_summary" else "tpl_meeting_general",
        )
        r.title = clean(str(b, "title"))
        r.folder = clean(str(b, "folder"))
        r.context = clean(str(b, "context"))
        recs[r.id] = r
        return dto(r)
    }

    @Synchronized fun list(a: Account, q: String?, folder: String?): RecordingListDto {
        val mine = recs.values.filter { it.owner == a.id && (folder.isNullOrBlank() || it.folder == folder) }
            .sortedWith(compareByDescending<Rec> { it.startedAt }.thenByDescending { it.created })
        if (q.isNullOrBlank()) return RecordingListDto(mine.map { dto(it) })
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return RecordingListDto(mine.mapNotNull { r ->
            advance(r)
            val segs = r.transcript?.segments.orEmpty()
            val hay = listOfNotNull(r.title, r.memo, r.context, r.folder) + r.marks.mapNotNull { it.text } + segs.map { it.text }
            if (!words.all { w -> hay.any { it.lowercase().contains(w) } }) return@mapNotNull null
            val seg = segs.firstOrNull { s -> words.any { s.text.lowercase().contains(it) } }
            val snippet = seg?.text ?: hay.first { h -> words.any { h.lowercase().contains(it) } }
            dto(r, snippet.take(160), seg?.startMs)
        })
    }

    @Synchronized fun get(a: Account, id: String) = dto(mine(a, id))

    @Synchronized fun patch(a: Account, id: String, b: JsonObject): RecordingDto {
        val r = mine(a, id)
        for ((k, v) in b) {
            if (v !is JsonPrimitive) throw bad("$k must be a string or null")
            val s = if (v is JsonNull) null else clean(v.content)
            when (k) {
                "title" -> r.title = s
                "memo" -> r.memo = s
                "context" -> r.context = s
                "folder" -> r.folder = s
                else -> throw bad("unknown field $k")
            }
        }
        return dto(r)
    }

    @Synchronized fun delete(a: Account, id: String) {
        recs.remove(mine(a, id).id)
    }

    @Synchronized fun retry(a: Account, id: String): RecordingDto {
        val r = mine(a, id)
        if (r.failed != null) {
            r.failed = null
            r.transcript = null
            r.runFrom = now()
            r.firstStage = 1
            r.docDue = true
        }
        return dto(r)
    }

    // ── chunks ──

    @Synchronized fun uploadUrl(a: Account, id: String, seq: Int, b: JsonObject): UploadTargetDto {
        val r = mine(a, id)
        needConsent(a)
        if (r.completed) throw alreadyCompleted()
        if (seq < 0) throw bad("bad chunk number")
        val ct = str(b, "content_type") ?: "application/octet-stream"
        r.chunks.getOrPut(seq) { Chunk() }.contentType = ct
        return UploadTargetDto("${baseUrl()}/upload/${r.id}/$seq?key=${r.key}", mapOf("Content-Type" to ct))
    }

    /** The upload URL's PUT: no bearer, the key in the URL stands for the signature. */
    @Synchronized fun put(id: String, seq: Int, key: String?, bytes: ByteArray, contentType: String?) {
        val r = recs[id]?.takeIf { it.key == key } ?: throw ApiFailure(403, "bad_signature", "This upload link is not valid.")
        if (r.completed) throw alreadyCompleted()
        val c = r.chunks.getOrPut(seq) { Chunk() }
        c.bytes = bytes
        c.done = false
        if (contentType != null) c.contentType = contentType
    }

    @Synchronized fun chunkDone(a: Account, id: String, seq: Int, b: JsonObject): JsonObject {
        val r = mine(a, id)
        if (r.completed) throw alreadyCompleted()
        val c = r.chunks[seq]
        val got = c?.bytes ?: throw ApiFailure(409, "chunk_not_uploaded", "Chunk $seq has not been uploaded.")
        val told = long(b, "bytes")
        if (told != null && told != got.size.toLong())
            throw ApiFailure(409, "size_mismatch", "Chunk $seq: ${got.size} bytes arrived, $told were reported.")
        c.done = true
        c.durationMs = long(b, "duration_ms") ?: 0L
        return buildJsonObject { put("seq", seq); put("bytes", got.size); put("duration_ms", c.durationMs) }
    }

    @Synchronized fun complete(a: Account, id: String, b: JsonObject): RecordingDto {
        val r = mine(a, id)
        if (r.completed) return dto(r)
        val count = long(b, "chunk_count")?.toInt() ?: throw bad("chunk_count is required")
        val missing = (0 until count).filter { r.chunks[it]?.done != true }
        if (missing.isNotEmpty())
            throw ApiFailure(409, "missing_chunks", "Chunks $missing are missing.", missing)
        r.chunks.keys.filter { it >= count }.forEach { r.chunks.remove(it) }
        r.endedAt = str(b, "ended_at") ?: iso(now())
        r.marks = (b["marks"] as? JsonArray)?.let { json.decodeFromJsonElement(ListSerializer(MarkDto.serializer()), it) }.orEmpty()
        r.completed = true
        r.runFrom = now()
        r.firstStage = 0
        r.docDue = true
        return dto(r)
    }

    /** For tests: processing of a recording stops at organizing (its transcript made) with [message], as a server fault would. */
    @Synchronized fun failProcessing(id: String, message: String) {
        val r = recs[id] ?: return
        r.transcript = r.transcript ?: Writer.transcript(input(r), ko(account(r.owner)))
        r.failed = RecErrorDto("organizing", message)
    }

    /** For tests: the server loses one chunk of a recording, as if its upload never landed. */
    @Synchronized fun forgetChunk(id: String, seq: Int) {
        recs[id]?.chunks?.remove(seq)
    }

    // ── audio ──

    @Synchronized fun audioLink(a: Account, id: String): AudioLinkDto {
        val r = mine(a, id)
        if (r.chunks.values.none { it.bytes != null }) throw ApiFailure(409, "audio_not_ready", "No audio has been uploaded yet.")
        return AudioLinkDto("${baseUrl()}/audio/${r.id}?key=${r.key}", r.chunks.values.sumOf { it.durationMs }.takeIf { it > 0 })
    }

    /** The audio URL: the uploaded chunk bytes in order, with the first chunk's content type. */
    @Synchronized fun audio(id: String, key: String?): Pair<ByteArray, String> {
        val r = recs[id]?.takeIf { it.key == key } ?: throw ApiFailure(403, "bad_signature", "This audio link is not valid.")
        val parts = r.chunks.values.filter { it.bytes != null }
        return parts.fold(ByteArray(0)) { acc, c -> acc + c.bytes!! } to (parts.firstOrNull()?.contentType ?: "audio/aac")
    }

    // ── what processing made ──

    @Synchronized fun folders(a: Account) = FolderListDto(
        recs.values.filter { it.owner == a.id }.mapNotNull { it.folder }.groupingBy { it }.eachCount()
            .toSortedMap().map { (name, n) -> FolderDto(name, n) },
    )

    @Synchronized fun transcript(a: Account, id: String): TranscriptDto {
        val r = mine(a, id)
        advance(r)
        return r.transcript ?: throw notReady()
    }

    @Synchronized fun document(a: Account, id: String): DocumentDto {
        val r = mine(a, id)
        advance(r)
        return r.document ?: throw notReady()
    }

    @Synchronized fun regenerate(a: Account, id: String, b: JsonObject): RecordingDto {
        val r = mine(a, id)
        val tid = str(b, "template_id")
        if (templates.none { it.id == tid }) throw ApiFailure(404, "template_not_found", "No template $tid.")
        if (advance(r) < 3 || r.failed != null) throw notReady()
        r.templateId = tid!!
        r.runFrom = now()
        r.firstStage = 2
        r.docDue = true
        return dto(r)
    }

    @Synchronized fun editItem(a: Account, id: String, itemId: String, b: JsonObject): EditResultDto {
        val r = mine(a, id)
        val item = item(r, itemId)
        val ko = ko(a)
        return if (bool(b, "confirm") == true) {
            edit(r, tr(ko, "항목 확인", "confirming the item"))
            replaceItem(r, itemId) { it.copy(needsReview = false, reviewReasons = emptyList()) }
            EditResultDto(tr(ko, "항목을 그대로 두기로 했습니다.", "The item is kept as it is."))
        } else {
            val text = str(b, "text")?.trim()
            if (text.isNullOrEmpty()) throw bad("text is required")
            edit(r, tr(ko, "항목 고침", "editing the item"))
            replaceItem(r, itemId) { it.copy(text = text, locked = true, needsReview = false, reviewReasons = emptyList()) }
            EditResultDto(tr(ko, "항목을 고쳤습니다: “${item.text}” → “$text”", "Item edited: “${item.text}” → “$text”"))
        }
    }

    @Synchronized fun deleteItem(a: Account, id: String, itemId: String): EditResultDto {
        val r = mine(a, id)
        val item = item(r, itemId)
        val ko = ko(a)
        edit(r, tr(ko, "항목 지움", "deleting the item"))
        val d = r.document!!
        r.document = Writer.withCount(d.copy(version = d.version + 1, sections = d.sections.map { s -> s.copy(items = s.items.filter { it.id != itemId }) }))
        return EditResultDto(tr(ko, "항목을 지웠습니다: “${item.text}”", "Item deleted: “${item.text}”"))
    }

    @Synchronized fun undo(a: Account, id: String): EditResultDto {
        val r = mine(a, id)
        val s = r.undo.removeLastOrNull() ?: throw ApiFailure(409, "nothing_to_undo", "There is nothing to undo.")
        val version = (r.document?.version ?: 0) + 1
        r.document = s.document?.copy(version = version)
        r.transcript = s.transcript
        r.todos = s.todos
        return EditResultDto(tr(ko(a), "되돌렸습니다: ${s.label}", "Undone: ${s.label}"), s.label)
    }

    @Synchronized fun renameSpeaker(a: Account, id: String, b: JsonObject): EditResultDto {
        val r = mine(a, id)
        advance(r)
        val t = r.transcript ?: throw notReady()
        val sid = str(b, "speaker_id")
        val old = t.speakers.firstOrNull { it.id == sid } ?: throw ApiFailure(404, "speaker_not_found", "No speaker $sid.")
        val name = str(b, "name")?.trim()
        if (name.isNullOrEmpty()) throw bad("name is required")
        val ko = ko(a)
        edit(r, tr(ko, "화자 이름 바꿈", "renaming the speaker"))
        r.transcript = t.copy(speakers = t.speakers.map { if (it.id == sid) it.copy(name = name, confirmed = true) else it })
        r.document = r.document?.let { d ->
            d.copy(
                version = d.version + 1,
                header = d.header.copy(attendees = d.header.attendees.map { if (it == old.name) name else it }),
                sections = d.sections.map { s -> s.copy(items = s.items.map { if (it.speaker == old.name) it.copy(speaker = name) else it }) },
            )
        }
        val n = t.segments.count { it.speakerId == sid }
        return EditResultDto(tr(ko, "${old.name} → $name (구간 ${n}개)", "${old.name} → $name ($n segments)"))
    }

    @Synchronized fun todos(a: Account, recordingId: String?): TodoListDto {
        val mine = recs.values.filter { it.owner == a.id && (recordingId == null || it.id == recordingId) }
        mine.forEach { advance(it) }
        return TodoListDto(mine.flatMap { it.todos })
    }

    /** PATCH /v1/todos/{id}: `{"status"}` and/or `{"text"}`, or `{"calendar_exported": true}` once the app put it in a calendar. */
    @Synchronized fun todoEdit(a: Account, todoId: String, b: JsonObject): EditResultDto {
        val r = recs.values.firstOrNull { it.owner == a.id && it.todos.any { t -> t.id == todoId } }
            ?: throw ApiFailure(404, "not_found", "No to-do $todoId.")
        val status = str(b, "status")?.trim()
        val text = str(b, "text")?.trim()
        val exported = bool(b, "calendar_exported") == true
        if (status.isNullOrEmpty() && text.isNullOrEmpty() && !exported) throw bad("status, text or calendar_exported is required")
        val todo = r.todos.first { it.id == todoId }
        val ko = ko(a)
        edit(r, tr(ko, "할 일 고침", "changing the to-do"))
        val next = todo.copy(
            status = status?.ifEmpty { null } ?: todo.status, text = text?.ifEmpty { null } ?: todo.text,
            // Marked done through the app, it is the user's own; opened again, it has no channel.
            completionChannel = when { status.isNullOrEmpty() -> todo.completionChannel; status == "done" -> "user"; else -> null },
            calendarExportedAt = todo.calendarExportedAt ?: if (exported) iso(now()) else null,
        )
        r.todos = r.todos.map { if (it.id == todoId) next else it }
        val what = listOfNotNull(
            if (next.status != todo.status) "${todo.status} → ${next.status}" else null,
            if (next.text != todo.text) "“${todo.text}” → “${next.text}”" else null,
            if (next.calendarExportedAt != todo.calendarExportedAt) tr(ko, "일정에 넣음", "put in the calendar") else null,
        ).joinToString(", ").ifEmpty { tr(ko, "바뀐 것 없음", "no change") }
        return EditResultDto(tr(ko, "할 일: $what", "To-do: $what"))
    }

    @Synchronized fun ask(a: Account, id: String, b: JsonObject): AskAnswerDto {
        val r = mine(a, id)
        val q = str(b, "question")?.trim()
        if (q.isNullOrEmpty()) throw bad("question is required")
        advance(r)
        return Writer.answer(q, r.transcript ?: throw notReady(), ko(a))
    }

    // ── inner workings ──

    /** Moves the recording along the clock; returns its stage (0 uploading … 3 ready). */
    private fun advance(r: Rec): Int {
        if (!r.completed) return 0
        if (r.failed != null) return 1
        val stage = minOf(3, r.firstStage + ((now() - r.runFrom) / stepMs.coerceAtLeast(1)).toInt())
        val ko = ko(account(r.owner))
        if (stage >= 2 && r.transcript == null) {
            val chunks = chunkInfos(r)
            if (chunks.sumOf { it.bytes } == 0L) {
                // The app recognises this wording as "too quiet".
                r.failed = RecErrorDto("transcribing", "말소리를 찾지 못함: 조각 ${chunks.size}개에 0바이트 (no speech in ${chunks.size} chunks of 0 bytes)")
                return 1
            }
            r.transcript = Writer.transcript(input(r), ko)
        }
        if (stage >= 3 && r.docDue) {
            if (!r.todosMade) {
                r.todos = Writer.todos(r.id, r.marks, ko) { "td_" + (++counter) }
                r.todosMade = true
            }
            val template = templates.firstOrNull { it.id == r.templateId } ?: templates.first()
            val fresh = Writer.document("doc_${r.id}", (r.document?.version ?: 0) + 1, input(r), r.transcript!!, template, r.todos, ko)
            // Items the user edited stay as they were.
            val locked = r.document?.sections.orEmpty().flatMap { it.items }.filter { it.locked }.associateBy { it.id }
            r.document = Writer.withCount(fresh.copy(sections = fresh.sections.map { s -> s.copy(items = s.items.map { locked[it.id] ?: it }) }))
            r.docDue = false
        }
        return stage
    }

    private fun dto(r: Rec, snippet: String? = null, snippetMs: Long? = null): RecordingDto {
        val stage = advance(r)
        val names = listOf("uploading", "transcribing", "organizing", "ready")
        val done = r.chunks.values.filter { it.done }
        return RecordingDto(
            id = r.id, kind = r.kind, title = r.title,
            status = if (r.failed != null) "failed" else names[stage],
            progress = r.failed?.stage ?: names[stage],
            transcriptReady = r.transcript != null,
            startedAt = r.startedAt,
            durationMs = done.sumOf { it.durationMs }.takeIf { done.isNotEmpty() },
            etaAt = if (r.completed && r.failed == null && stage < 3) iso(r.runFrom + (3 - r.firstStage) * stepMs) else null,
            templateId = r.templateId,
            reviewCount = r.document?.reviewCount ?: 0,
            error = r.failed,
            speakers = r.transcript?.speakers.orEmpty(),
            safeToDelete = r.completed,
            endedAt = r.endedAt, folder = r.folder, context = r.context, memo = r.memo,
            snippet = snippet, snippetMs = snippetMs,
        )
    }

    private fun chunkInfos(r: Rec) = r.chunks.entries.filter { it.value.done }
        .map { (seq, c) -> ChunkInfo(seq, c.bytes?.size?.toLong() ?: 0L, c.durationMs) }

    private fun input(r: Rec) = NoteInput(r.title, r.kind, r.context, chunkInfos(r), r.marks)

    private fun edit(r: Rec, label: String) {
        if (r.document == null) throw notReady()
        r.undo.addLast(Snapshot(label, r.document, r.transcript, r.todos))
        while (r.undo.size > 20) r.undo.removeFirst()
    }

    private fun item(r: Rec, itemId: String): DocItemDto {
        advance(r)
        val d = r.document ?: throw notReady()
        return d.sections.flatMap { it.items }.firstOrNull { it.id == itemId }
            ?: throw ApiFailure(404, "item_not_found", "No item $itemId.")
    }

    private fun replaceItem(r: Rec, itemId: String, change: (DocItemDto) -> DocItemDto) {
        val d = r.document!!
        r.document = Writer.withCount(d.copy(
            version = d.version + 1,
            sections = d.sections.map { s -> s.copy(items = s.items.map { if (it.id == itemId) change(it) else it }) },
        ))
    }

    private fun mine(a: Account, id: String) =
        recs[id]?.takeIf { it.owner == a.id } ?: throw ApiFailure(404, "not_found", "No recording $id.")

    private fun needConsent(a: Account) {
        if (a.consent?.processing != true)
            throw ApiFailure(403, "consent_required", "Agree to processing before uploading.")
    }

    private fun ko(a: Account) = (a.docLanguage ?: "ko") == "ko"
    private fun tr(ko: Boolean, k: String, e: String) = if (ko) k else e
    private fun bad(m: String) = ApiFailure(400, "bad_request", m)
    private fun notReady() = ApiFailure(409, "not_ready", "The note is still being made.")
    private fun alreadyCompleted() = ApiFailure(409, "already_completed", "This recording is already complete.")
    private fun clean(s: String?) = s?.trim()?.ifEmpty { null }
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun hex() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    private fun long(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.longOrNull
    private fun bool(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull
}
