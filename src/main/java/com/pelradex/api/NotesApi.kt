package com.pelradex.api

import com.pelradex.auth.AuthConfig
import com.pelradex.tr
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path

/**
 * Client for the notes backend API.
 * Network calls of the notes API, on top of the authenticated [authed] requests.
 */
class NotesApi(
    private val http: HttpClient,
    /** 설정된 서버 베이스 URL 을 항상 읽는다(서버를 나중에 바꿔도 즉시 반영). */
    private val baseUrl: () -> String,
    private val tokens: TokenSource,
) {
    /**
     * Constructor for callers that only have a raw-token lambda.
     * Wraps it in a [FixedToken].
     */
    constructor(
        http: HttpClient,
        baseUrl: () -> String,
        token: () -> String,
    ) : this(http, baseUrl, FixedToken(token))

    /** 인증 없이 보내는 auth 설정 호출. 로그인 전에도 쓸 수 있다. */
    suspend fun authConfig(): AuthConfig {
        val res = http.request(baseUrl().trimEnd('/') + "/v1/auth/config") {
            method = HttpMethod.Get
            timeout { requestTimeoutMillis = 15_000 }
        }
        if (res.status == HttpStatusCode.NotFound) {
            // 서버가 이 엔드포인트를 모르면(404) dev 로 대체한다.
            return AuthConfig("dev")
        }
        check(res)
        return res.body()
    }

    // --- 내부: 응답 검사 ---

    private suspend fun check(res: HttpResponse) {
        if (res.status.isSuccess()) return
        val text = runCatching { res.bodyAsText() }.getOrDefault("")
        val err = runCatching { notesJson.decodeFromString<ErrorBody>(text).error }.getOrNull()
        throw ApiException(
            status = res.status.value,
            code = err?.code ?: "http_${res.status.value}",
            message = err?.message?.takeIf { it.isNotBlank() }
                ?: tr("서버가 요청을 받지 못했습니다(${res.status.value}).", "The server couldn't take the request (${res.status.value})."),
            missing = err?.missing.orEmpty(),
        )
    }

    /**
     * Single choke point for authenticated calls. Reads the token once per
     * attempt, attaches `Authorization: Bearer`, and on a 401 lets the source
     * renew once and retries the SAME request with the fresh token.
     * - 401 with a successful renew -> exactly one retry.
     * - 401 with a failed renew -> the original 401 response is returned (no
     *   retry); a second 401 does NOT re-trigger renew.
     * - non-401 (2xx/4xx/5xx) -> returned as-is (no renew, no retry).
     * Every request is sent as JSON; [block] may set another content type.
     */
    private suspend fun authed(
        url: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpResponse {
        val used = tokens.token()
        val res = http.prepareRequest {
            url(url)
            header(HttpHeaders.Authorization, "Bearer $used")
            contentType(ContentType.Application.Json)
            block()
        }.execute()
        if (res.status != HttpStatusCode.Unauthorized) return res

        // First 401: attempt a single renew + retry.
        if (!tokens.renew(used)) return res // renew refused -> 401 back to caller
        val fresh = tokens.token()
        val retried = http.prepareRequest {
            url(url)
            header(HttpHeaders.Authorization, "Bearer $fresh")
            contentType(ContentType.Application.Json)
            block()
        }.execute()
        // If the retried request is STILL 401, report it via the rejected-again
        // hook and return it as-is; no second renew is attempted.
        if (retried.status == HttpStatusCode.Unauthorized) tokens.rejectedAgain()
        return retried
    }

    /**
     * Combines an HTTP method, an optional JSON body and extra configuration into a single
     * request-builder function. The caller's block runs last, so it can override the method or content
     * type set before it.
     * Sets the request method, attaches an optional JSON body and then applies the caller's
     * extra request configuration.
     */
    private suspend inline fun <reified T> call(
        method: HttpMethod, path: String, body: JsonObject? = null,
        /** Default request customisation: leaves the request unchanged. */
        crossinline block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val resp = authed(baseUrl().trimEnd('/') + path) {
            this.method = method
            // When the body is null, no body is set (authed already marks the request as JSON).
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            block()
        }
        check(resp); return resp.body()
    }

    // --- me ---

    suspend fun me(): Me {
        val res = authed(baseUrl().trimEnd('/') + "/v1/me") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body()
    }

    // The consent and live paragraph
    // summary calls, which build a JSON body, send an authorised POST and decode the reply.

    /** Sends the processing and overseas consent choices and returns the updated profile. */
    suspend fun consent(processing: Boolean, overseas: Boolean): Me {
        val res = authed("${baseUrl()}/v1/me/consent") {
            method = HttpMethod.Post
            setBody(buildJsonObject {
                put("processing", processing); put("overseas", overseas)
            })
        }
        check(res)
        return res.body()
    }

    /** PATCH /v1/me { doc_language }, returns the updated profile. */
    suspend fun setDocLanguage(language: String): Me =
        authed(baseUrl() + "/v1/me") {
            method = HttpMethod.Patch
            setBody(buildJsonObject {
                put("doc_language", language)
            })
        }.also { res -> check(res) }.body()

    /** PUT /v1/me/vocabulary { terms }, returns the updated profile. */
    suspend fun setVocabulary(terms: List<String>): Me =
        authed(baseUrl() + "/v1/me/vocabulary") {
            method = HttpMethod.Put
            setBody(buildJsonObject { put("terms", JsonArray(terms.map { JsonPrimitive(it) })) })
        }.also { res -> check(res) }.body()

    /** Summarises one paragraph of a live note. */
    suspend fun liveParagraphSummary(text: String, kind: String): ParagraphSummary {
        val res = authed("${baseUrl()}/v1/live/paragraphs/summary") {
            method = HttpMethod.Post
            timeout { requestTimeoutMillis = 30_000 }
            setBody(buildJsonObject { put("text", text); put("kind", kind) })
        }
        check(res)
        return res.body()
    }

    /**
     * Translate one live paragraph.
     */
    suspend fun liveParagraphTranslate(
        text: String,
        target: String,
        kind: String,
        previous: String?,
    ): ParagraphTranslation {
        val body =
            buildJsonObject {
                put("text", text)
                put("target", target)
                put("kind", kind)
                if (!previous.isNullOrBlank()) put("previous", previous)
            }
        val res =
            authed("${baseUrl().trimEnd('/')}/v1/live/paragraphs/translate") {
                method = HttpMethod.Post
                setBody(body.toString())
                timeout { requestTimeoutMillis = 30_000 }
            }
        check(res)
        return res.body()
    }

    // --- recordings ---

    suspend fun createRecording(
        clientId: String,
        kind: String,
        startedAt: String,
        title: String?,
        folder: String? = null,
        context: String? = null,
    ): Recording {
        val body =
            buildJsonObject {
                put("client_id", clientId)
                put("kind", kind)
                put("started_at", startedAt)
                if (!title.isNullOrBlank()) put("title", title)
                if (!folder.isNullOrBlank()) put("folder", folder)
                if (!context.isNullOrBlank()) put("context", context)
            }
        val res =
            authed("${baseUrl().trimEnd('/')}/v1/recordings") {
                method = HttpMethod.Post
                setBody(body.toString())
            }
        check(res)
        return res.body()
    }

    /*
     * Uploads a recording chunk in two steps: uploadUrl POSTs the content type and gets back an
     * UploadTarget, then putChunk PUTs the bytes to that target's URL with its headers.
     */

    // --- upload targets ---
    suspend fun uploadUrl(recordingId: String, seq: Int, contentType: String): UploadTarget {
        // Each chunk has its own path; recording r1 with seq 3 gives
        // /v1/recordings/r1/chunks/3/upload-url.
        val path = "/v1/recordings/$recordingId/chunks/$seq/upload-url"
        val body = buildJsonObject {
            put("content_type", contentType)
        }
        // baseUrl is read on every call, and trimming '/' stops a base ending in '/' from
        // producing '//' before path.
        val res = authed(baseUrl().trimEnd('/') + path) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        check(res)
        return res.body()
    }

    /** PUT one chunk's bytes to the upload target's URL with the target's headers. */
    suspend fun putChunk(target: UploadTarget, bytes: ByteArray) {
        // Uses http directly, not authed, and sends only the target's headers.
        val res = http.request(target.url) {
            method = HttpMethod.Put
            for ((k, v) in target.headers) header(k, v)
            setBody(bytes)
        }
        // Any status outside 200–299 throws ApiException.
        if (!res.status.isSuccess())
            throw ApiException(res.status.value, "upload_failed", tr("조각을 올리지 못했습니다(${res.status.value}).", "Couldn't upload a chunk (${res.status.value})."))
    }

    /*
     * Uploads recording chunks and reports them over HTTP through a shared Ktor client. putChunkFile
     * streams one local chunk file with a PUT to a target URL and headers supplied by the caller, and
     * throws on a non-2xx status. chunkDone posts that chunk's byte count and duration to a recordings
     * path built from baseUrl.
     */

    // ── chunked upload ──

    /** Upload one chunk file to its target url with the target's headers.
     *  A non-2xx response throws. */
    suspend fun putChunkFile(target: UploadTarget, fs: FileSystem, path: Path, size: Long, contentType: String) {
        // A content type that cannot be parsed falls back to application/octet-stream instead of
        // failing the upload.
        val ct = runCatching { ContentType.parse(contentType) }
            .getOrDefault(ContentType.Application.OctetStream)
        val stmt = http.prepareRequest(target.url) {
            method = HttpMethod.Put
            // the content type comes with the body, so a Content-Type header from the target is skipped
            target.headers.filterKeys { !it.equals("Content-Type", ignoreCase = true) }
                .forEach { (k, v) -> header(k, v) }
            // Long.MAX_VALUE removes the request time limit for this call, so a slow transfer of a
            // large chunk is not cut off.
            timeout { requestTimeoutMillis = Long.MAX_VALUE }
            setBody(OkioFileContent(fs, path, size, ct))
        }
        val res = stmt.execute()
        if (!res.status.isSuccess())
            throw ApiException(
                res.status.value, "upload_failed",
                tr("파일을 올리지 못했습니다(${res.status.value}).",
                    "Couldn't upload the file (${res.status.value}).")
            )
    }

    suspend fun chunkDone(recordingId: String, seq: Int, bytes: Long, durationMs: Long): JsonObject {
        val method = HttpMethod.Post
        val path = "/v1/recordings/$recordingId/chunks/$seq/done"
        val body = buildJsonObject {
            put("bytes", bytes); put("duration_ms", durationMs)
        }
        // baseUrl is read again on every call, and trailing slashes are trimmed so the path does
        // not follow a double slash.
        val res = authed(baseUrl().trimEnd('/') + path) {
            this.method = method
            setBody(body)
        }
        check(res); return res.body()
    }

    suspend fun complete(
        recordingId: String, chunkCount: Int, endedAt: String, marks: List<MarkDto>,
    ): Recording {
        val body = JsonObject(mapOf(
            "chunk_count" to JsonPrimitive(chunkCount),
            "ended_at" to JsonPrimitive(endedAt),
            "marks" to notesJson.encodeToJsonElement(
                ListSerializer(MarkDto.serializer()), marks
            ),
        ))
        val res = authed("${baseUrl()}/v1/recordings/$recordingId/complete") {
            method = HttpMethod.Post
            setBody(body)
        }
        check(res)
        return res.body()
    }

    suspend fun recordings(query: String? = null, folder: String? = null): List<Recording> {
        val res = authed("${baseUrl()}/v1/recordings") {
            method = HttpMethod.Get
            if (!query.isNullOrBlank()) parameter("q", query)
            if (!folder.isNullOrBlank()) parameter("folder", folder)
        }
        check(res)
        return res.body<RecordingList>().recordings
    }

    /** Fetches one recording. */
    suspend fun recording(id: String): Recording = authed(baseUrl() + "/v1/recordings/$id") { method = HttpMethod.Get }.also { check(it) }.body()

    suspend fun retry(id: String): Recording = authed(baseUrl() + "/v1/recordings/$id/retry") { method = HttpMethod.Post; setBody(JsonObject(emptyMap())) }.also { check(it) }.body()

    suspend fun deleteRecording(id: String) {
        authed(baseUrl() + "/v1/recordings/$id") { method = HttpMethod.Delete }.also { check(it) }
    }

    suspend fun patchRecording(id: String, fields: Map<String, String?>): Recording {
        val res = authed("${baseUrl()}/v1/recordings/$id") {
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)
            // A null field value is sent as JSON null.
            setBody(JsonObject(fields.mapValues<_, _, JsonPrimitive> { (_, v) -> if (v == null) JsonNull else JsonPrimitive(v) }))
        }
        check(res)
        return res.body()
    }

    suspend fun folders(): List<FolderInfo> {
        val res = authed("${baseUrl()}/v1/folders") { method = HttpMethod.Get }
        check(res)
        return res.body<FolderList>().folders
    }

    // Download link for the recording's audio.
    suspend fun audio(id: String): AudioLink {
        val res = authed(baseUrl() + "/v1/recordings/$id/audio") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body()
    }

    // Ask a question about this recording.
    suspend fun ask(id: String, question: String): AskAnswer {
        val body = buildJsonObject { put("question", question) }
        val res = authed(baseUrl() + "/v1/recordings/$id/ask") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body)
            // Answers can take a while, so allow a longer request timeout.
            timeout { requestTimeoutMillis = 150_000 }
        }
        check(res)
        return res.body()
    }

    /** Structured document for a recording. */
    suspend fun document(id: String): Document {
        val res = authed(baseUrl() + "/v1/recordings/$id/document") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body<Document>()
    }

    /** Transcript for a recording. */
    suspend fun transcript(id: String): Transcript {
        val res = authed(baseUrl() + "/v1/recordings/$id/transcript") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body<Transcript>()
    }

    /** Todos for a recording. */
    suspend fun todos(recordingId: String): List<Todo> {
        val res = authed(baseUrl() + "/v1/todos") {
            method = HttpMethod.Get
            parameter("recording_id", recordingId)
        }
        check(res)
        return res.body<TodoList>().todos
    }

    suspend fun setTodoStatus(todoId: String, status: String): EditResult =
        authed("${baseUrl()}/v1/todos/$todoId") {
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("status", status) })
        }.also { check(it) }.body()

    /** PATCH /v1/todos/{id} { text } — replaces a to-do's text. */
    suspend fun setTodoText(todoId: String, text: String): EditResult =
        authed("${baseUrl()}/v1/todos/$todoId") {
            method = HttpMethod.Patch
            setBody(buildJsonObject { put("text", text) })
        }.also { check(it) }.body()

    /** PATCH /v1/todos/{id} { calendar_exported } — records that the to-do went to the device's calendar. */
    suspend fun setTodoCalendarExported(todoId: String): EditResult =
        authed("${baseUrl()}/v1/todos/$todoId") {
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("calendar_exported", true) })
        }.also { check(it) }.body()

    // ── Prompt templates ───────────────────────────────────────────────
    /** GET /v1/templates */
    suspend fun templates(): List<TemplateInfo> {
        val res = authed("${baseUrl()}/v1/templates") { }
        check(res)
        return res.body<TemplateList>().templates
    }

    suspend fun regenerate(recordingId: String, templateId: String): Recording =
        authed("${baseUrl()}/v1/recordings/$recordingId/documents") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("template_id", templateId) })
        }.also { check(it) }.body()

    /** POST /v1/recordings/{id}/speakers/rename — renames a speaker with scope "all". */
    suspend fun renameSpeaker(
        recordingId: String,
        speakerId: String,
        name: String,
    ): EditResult {
        val body = buildJsonObject {
            put("speaker_id", speakerId)
            put("name", name)
            put("scope", "all")
        }
        val res = authed(
            "${baseUrl()}/v1/recordings/$recordingId/speakers/rename",
        ) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        check(res)
        return res.body()
    }

    /** Confirms an item of a recording and returns the edit result. */
    suspend fun confirmItem(recordingId: String, itemId: String): EditResult {
        val body = buildJsonObject { put("confirm", true) }
        val res = authed("${baseUrl()}/v1/recordings/$recordingId/items/$itemId") {
            method = HttpMethod.Patch
            setBody(body)
        }
        check(res)
        return res.body()
    }

    /** Replaces the text of an item of a recording and returns the edit result. */
    suspend fun editItem(recordingId: String, itemId: String, text: String): EditResult {
        val body = buildJsonObject { put("text", text) }
        val res = authed("${baseUrl()}/v1/recordings/$recordingId/items/$itemId") {
            method = HttpMethod.Patch
            setBody(body)
        }
        check(res)
        return res.body()
    }

    // The recording-item calls
    // that delete an item and undo the last change, sending each request through the
    // shared authenticated helper and decoding the reply as an EditResult.
    suspend fun deleteItem(recordingId: String, itemId: String): EditResult {
        val res = authed("${baseUrl()}/v1/recordings/$recordingId/items/$itemId") {
            method = HttpMethod.Delete
        }
        check(res)
        return res.body()
    }

    suspend fun undo(recordingId: String): EditResult {
        val res = authed("${baseUrl()}/v1/recordings/$recordingId/undo") {
            method = HttpMethod.Post
            // The server expects an empty JSON object as the request body.
            setBody(JsonObject(emptyMap()))
        }
        check(res)
        return res.body()
    }
}

/*
 * Builds the Ktor HTTP client with notesJson for content negotiation, WebSocket pings and
 * timeouts. A caller-supplied engine is used when given, otherwise Ktor's default engine.
 */

// Lenient JSON: unknown keys are skipped, nulls are not written out, defaults are encoded.
val notesJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

fun createHttpClient(engine: HttpClientEngine? = null): HttpClient {
    // One config lambda serves both constructor branches so they install the same plugins; with
    // expectSuccess false, non-2xx responses return normally instead of throwing.
    val config: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false
        install(ContentNegotiation) {
            json(notesJson)
        }
        install(WebSockets) {
            pingIntervalMillis = 15_000
        }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            // A whole request may take up to 120 seconds, while the socket may stay idle for at most 60.
            requestTimeoutMillis = 120_000
            socketTimeoutMillis = 60_000
        }
    }
    return if (engine != null) HttpClient(engine, config) else HttpClient(config)
}
