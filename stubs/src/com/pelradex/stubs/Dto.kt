/*
 * The JSON the stand-in server sends and reads, under the app's own JSON names (see the app's
 * com.pelradex.api models, auth.AuthConfig and rec.LiveMessage). Kept apart from the app's
 * classes on purpose: the server is compiled and run without them.
 */
package com.pelradex.stubs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** GET /v1/auth/config. */
@Serializable
data class AuthConfigDto(
    val provider: String,
    val region: String? = null,
    val android: String? = null,
    /** Where the Cognito JSON 1.1 actions go: this server's own stand-in. */
    @SerialName("cognito_endpoint") val cognitoEndpoint: String? = null,
)

@Serializable
data class ErrorDto(val code: String, val message: String, val missing: List<Int>? = null)

@Serializable
data class ErrorBodyDto(val error: ErrorDto)

@Serializable
data class ConsentDto(val processing: Boolean = false, val overseas: Boolean = false)

@Serializable
data class MeDto(
    val id: String,
    @SerialName("can_upload") val canUpload: Boolean,
    val live: Boolean,
    val consent: ConsentDto? = null,
    @SerialName("doc_language") val docLanguage: String? = null,
    val vocabulary: List<String> = emptyList(),
)

@Serializable
data class RecErrorDto(val stage: String? = null, val message: String? = null)

@Serializable
data class SpeakerDto(val id: String, val name: String, val confirmed: Boolean = false)

@Serializable
data class RecordingDto(
    val id: String,
    val kind: String,
    val title: String? = null,
    val status: String,
    val progress: String,
    @SerialName("transcript_ready") val transcriptReady: Boolean = false,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    @SerialName("eta_at") val etaAt: String? = null,
    @SerialName("template_id") val templateId: String? = null,
    @SerialName("review_count") val reviewCount: Int = 0,
    val error: RecErrorDto? = null,
    val speakers: List<SpeakerDto> = emptyList(),
    @SerialName("safe_to_delete") val safeToDelete: Boolean = false,
    @SerialName("ended_at") val endedAt: String? = null,
    val folder: String? = null,
    val context: String? = null,
    val memo: String? = null,
    val snippet: String? = null,
    @SerialName("snippet_ms") val snippetMs: Long? = null,
)

@Serializable
data class RecordingListDto(val recordings: List<RecordingDto>)

@Serializable
data class SegmentDto(
    val idx: Int,
    @SerialName("start_ms") val startMs: Long,
    @SerialName("end_ms") val endMs: Long,
    @SerialName("speaker_id") val speakerId: String? = null,
    val text: String,
)

@Serializable
data class TranscriptDto(val segments: List<SegmentDto>, val speakers: List<SpeakerDto>)

@Serializable
data class EvidenceDto(
    @SerialName("seg_start") val segStart: Int,
    @SerialName("seg_end") val segEnd: Int,
    @SerialName("start_ms") val startMs: Long,
    @SerialName("end_ms") val endMs: Long,
    val quote: String? = null,
)

@Serializable
data class DocItemDto(
    val id: String,
    @SerialName("group_title") val groupTitle: String? = null,
    val type: String,
    val kind: String,
    val text: String,
    val fields: JsonObject = JsonObject(emptyMap()),
    val speaker: String? = null,
    val evidence: List<EvidenceDto> = emptyList(),
    @SerialName("needs_review") val needsReview: Boolean = false,
    @SerialName("review_reasons") val reviewReasons: List<String> = emptyList(),
    val locked: Boolean = false,
)

@Serializable
data class DocSectionDto(
    val key: String,
    val title: String,
    val type: String,
    val columns: List<String>? = null,
    val items: List<DocItemDto> = emptyList(),
)

@Serializable
data class DocHeaderDto(
    val title: String? = null,
    val kind: String,
    val place: String? = null,
    val attendees: List<String> = emptyList(),
)

@Serializable
data class TemplateRefDto(val id: String, val name: String)

@Serializable
data class DocumentDto(
    val id: String,
    val version: Int,
    val header: DocHeaderDto,
    val template: TemplateRefDto,
    @SerialName("review_count") val reviewCount: Int = 0,
    val sections: List<DocSectionDto> = emptyList(),
)

@Serializable
data class TemplateDto(val id: String, val kind: String, val name: String, val scope: String? = null)

@Serializable
data class TemplateListDto(val templates: List<TemplateDto>)

@Serializable
data class FolderDto(val name: String, val count: Int)

@Serializable
data class FolderListDto(val folders: List<FolderDto>)

@Serializable
data class TodoDto(
    val id: String,
    @SerialName("recording_id") val recordingId: String,
    val text: String,
    val owner: String? = null,
    @SerialName("owner_needs_review") val ownerNeedsReview: Boolean = false,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("due_raw") val dueRaw: String? = null,
    val status: String = "open",
    @SerialName("completion_channel") val completionChannel: String? = null,
    @SerialName("calendar_exported_at") val calendarExportedAt: String? = null,
)

@Serializable
data class TodoListDto(val todos: List<TodoDto>)

@Serializable
data class AudioLinkDto(val url: String, @SerialName("duration_ms") val durationMs: Long? = null)

@Serializable
data class AskAnswerDto(val answer: String, val evidence: List<EvidenceDto> = emptyList())

@Serializable
data class EditResultDto(val summary: String? = null, val undone: String? = null)

@Serializable
data class UploadTargetDto(val url: String, val headers: Map<String, String> = emptyMap())

@Serializable
data class ParagraphSummaryDto(val title: String, val bullets: List<String>)

@Serializable
data class ParagraphTranslationDto(val text: String, val target: String, val model: String? = null)

/** One frame of the live WebSocket: `ready`, `transcript` or `error`. */
@Serializable
data class LiveMessageDto(
    val type: String,
    val id: String? = null,
    val text: String? = null,
    @SerialName("start_ms") val startMs: Long? = null,
    @SerialName("end_ms") val endMs: Long? = null,
    val final: Boolean? = null,
    val code: String? = null,
)

/** A bookmark as `complete` sends it. */
@Serializable
data class MarkDto(val kind: String, @SerialName("at_ms") val atMs: Long, val text: String? = null)
