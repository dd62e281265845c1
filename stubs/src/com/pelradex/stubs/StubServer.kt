/*
 * Stand-in for the two services the app talks to and that cannot be had here: the notes server
 * (REST under /v1, the chunk upload and audio URLs, the live WebSocket /v1/live) and Amazon
 * Cognito's user-pool API used for sign-in (POST /cognito, AWS JSON 1.1). One small Ktor server on
 * the loopback address, everything in memory, serving exactly what the app's NotesApi,
 * LiveTranscriber, CognitoClient and upload/audio URLs call, under the app's JSON names.
 *
 * Speech recognition and AI writing are NOT done here. In their place a plain stand-in computes
 * its text from the input it received: chunk count, lengths and bytes, PCM loudness per second,
 * bookmarks' texts, the note's context, the words of a question or a paragraph. It never returns
 * a fixed sample text (see Writer.kt).
 *
 * Start: `StubServer(port, dev).start()` in-process (returns the base URL), or from the command
 * line `main(PORT [--dev] [--token-seconds N] [--step-ms N])`: 0 picks a free port; the base URL
 * ("http://127.0.0.1:PORT") is printed on the first line. Cognito mode by default (the auth config
 * points sign-in at this server's /cognito; confirmation codes are "mailed" by printing them);
 * `--dev` serves the "dev" config (no sign-in; the app's "dev:<device id>" bearer is the account).
 */
package com.pelradex.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

class StubServer(
    private val port: Int = 0,
    val dev: Boolean = false,
    tokenSeconds: Long = 600,
    stepMs: Long = 1500,
    private val now: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = ::println,
) {
    /** Set by [start]: "http://127.0.0.1:PORT". */
    @Volatile var baseUrl: String = ""
        private set

    private val cognito = CognitoStandIn(setOf(CLIENT_ID), now, log).also { it.accessSeconds = tokenSeconds }
    private val notes = NotesStandIn(now) { baseUrl }.also { it.stepMs = stepMs }
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /** Length of each processing stage (uploading, transcribing, organizing), in milliseconds. */
    var stepMs: Long
        get() = notes.stepMs
        set(v) { notes.stepMs = v }

    /** The last code "mailed" to [email] (sign-up confirmation or password reset). */
    fun lastCode(email: String): String? = cognito.lastCode(email)

    /** Expires every access token issued so far; refresh tokens stay valid. */
    fun expireAccessTokens() = cognito.expireAccessTokens()

    /** Revokes every session of [email]: its next refresh is refused. */
    fun revokeSessions(email: String) = cognito.revokeSessions(email)

    /** The server loses chunk [seq] of recording [recordingId], so `complete` answers `missing_chunks`. */
    fun forgetChunk(recordingId: String, seq: Int) = notes.forgetChunk(recordingId, seq)

    /** Processing of [recordingId] fails at organizing with [message] (until the app asks to retry). */
    fun failProcessing(recordingId: String, message: String) = notes.failProcessing(recordingId, message)

    /** Starts listening on 127.0.0.1 and returns the base URL. */
    fun start(): String {
        val s = embeddedServer(CIO, port = port, host = HOST) { module() }
        s.start(wait = false)
        server = s
        val p = runBlocking { s.engine.resolvedConnectors().first().port }
        baseUrl = "http://$HOST:$p"
        return baseUrl
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    private inline fun <reified T> j(v: T): JsonElement = json.encodeToJsonElement(v)

    /** What an API handler gets: the signed-in account, the JSON body and the path/query parameters. */
    private class Req(val a: Account, val body: JsonObject, val path: Parameters, val query: Parameters) {
        val id get() = path["id"]!!
        val seq get() = path["seq"]?.toIntOrNull() ?: throw ApiFailure(400, "bad_request", "bad chunk number")
    }

    /** Runs an authenticated API call: 401 without a valid bearer, errors as the app's error body. */
    private suspend fun RoutingContext.api(block: Req.() -> JsonElement?) {
        val text = call.receive<ByteArray>().decodeToString()
        val bearer = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
        val out = try {
            val body = if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                ?: throw ApiFailure(400, "bad_request", "The body is not a JSON object.")
            val a = accountFor(bearer) ?: throw ApiFailure(401, "unauthorized", "Sign-in required.")
            Req(a, body, call.parameters, call.request.queryParameters).block()
        } catch (f: ApiFailure) {
            return fail(f)
        }
        if (out == null) call.respond(HttpStatusCode.NoContent)
        else call.respondText(out.toString(), ContentType.Application.Json)
    }

    private suspend fun RoutingContext.fail(f: ApiFailure) {
        call.respondText(
            j(ErrorBodyDto(ErrorDto(f.code, f.message.orEmpty(), f.missing))).toString(),
            ContentType.Application.Json, HttpStatusCode.fromValue(f.status),
        )
    }

    private fun accountFor(bearer: String?): Account? {
        if (bearer.isNullOrBlank()) return null
        return if (dev) bearer.takeIf { it.startsWith("dev:") && it.length > 4 }?.let { notes.account(it) }
        else cognito.subOf(bearer)?.let { notes.account(it) }
    }

    private fun Application.module() {
        install(WebSockets)
        routing {
            get("/v1/auth/config") {
                val cfg = if (dev) AuthConfigDto("dev")
                else AuthConfigDto(
                    "cognito", REGION, CLIENT_ID,
                    cognitoEndpoint = "$baseUrl/cognito",
                )
                call.respondText(j(cfg).toString(), ContentType.Application.Json)
            }
            post("/cognito") {
                val action = call.request.headers["X-Amz-Target"].orEmpty().substringAfter("AWSCognitoIdentityProviderService.", "")
                val body = runCatching { json.parseToJsonElement(call.receive<ByteArray>().decodeToString()) as JsonObject }.getOrNull()
                val (status, out) = try {
                    if (dev) throw CognitoFailure("ResourceNotFoundException", "This server runs without sign-in.")
                    if (body == null) throw CognitoFailure("SerializationException", "The body is not a JSON object.")
                    HttpStatusCode.OK to cognito.handle(action, body)
                } catch (f: CognitoFailure) {
                    HttpStatusCode.BadRequest to buildJsonObject { put("__type", f.type); put("message", f.message) }
                }
                call.respondText(out.toString(), AMZ_JSON, status)
            }

            get("/v1/me") { api { j(notes.me(a)) } }
            patch("/v1/me") { api { j(notes.docLanguage(a, body)) } }
            post("/v1/me/consent") { api { j(notes.consent(a, body)) } }
            put("/v1/me/vocabulary") { api { j(notes.vocabulary(a, body)) } }

            post("/v1/recordings") { api { j(notes.create(a, body)) } }
            get("/v1/recordings") { api { j(notes.list(a, query["q"], query["folder"])) } }
            get("/v1/recordings/{id}") { api { j(notes.get(a, id)) } }
            patch("/v1/recordings/{id}") { api { j(notes.patch(a, id, body)) } }
            delete("/v1/recordings/{id}") { api { notes.delete(a, id); null } }
            post("/v1/recordings/{id}/retry") { api { j(notes.retry(a, id)) } }
            post("/v1/recordings/{id}/chunks/{seq}/upload-url") { api { j(notes.uploadUrl(a, id, seq, body)) } }
            post("/v1/recordings/{id}/chunks/{seq}/done") { api { notes.chunkDone(a, id, seq, body) } }
            post("/v1/recordings/{id}/complete") { api { j(notes.complete(a, id, body)) } }
            get("/v1/recordings/{id}/audio") { api { j(notes.audioLink(a, id)) } }
            get("/v1/recordings/{id}/transcript") { api { j(notes.transcript(a, id)) } }
            get("/v1/recordings/{id}/document") { api { j(notes.document(a, id)) } }
            post("/v1/recordings/{id}/documents") { api { j(notes.regenerate(a, id, body)) } }
            patch("/v1/recordings/{id}/items/{item}") { api { j(notes.editItem(a, id, path["item"]!!, body)) } }
            delete("/v1/recordings/{id}/items/{item}") { api { j(notes.deleteItem(a, id, path["item"]!!)) } }
            post("/v1/recordings/{id}/undo") { api { j(notes.undo(a, id)) } }
            post("/v1/recordings/{id}/speakers/rename") { api { j(notes.renameSpeaker(a, id, body)) } }
            post("/v1/recordings/{id}/ask") { api { j(notes.ask(a, id, body)) } }

            get("/v1/folders") { api { j(notes.folders(a)) } }
            get("/v1/templates") { api { j(TemplateListDto(notes.templates)) } }
            get("/v1/todos") { api { j(notes.todos(a, query["recording_id"])) } }
            patch("/v1/todos/{id}") { api { j(notes.todoEdit(a, id, body)) } }

            post("/v1/live/paragraphs/summary") { api { j(Writer.summary(text(body))) } }
            post("/v1/live/paragraphs/translate") {
                api {
                    val target = (body["target"] as? JsonPrimitive)?.contentOrNull?.trim()
                    if (target.isNullOrEmpty()) throw ApiFailure(400, "bad_request", "target is required")
                    j(Writer.translation(text(body), target))
                }
            }

            // The signed upload URL: no bearer; the key stands for the signature.
            put("/upload/{id}/{seq}") {
                val bytes = call.receive<ByteArray>()
                try {
                    val seq = call.parameters["seq"]?.toIntOrNull() ?: throw ApiFailure(400, "bad_request", "bad chunk number")
                    notes.put(call.parameters["id"]!!, seq, call.request.queryParameters["key"], bytes, call.request.headers[HttpHeaders.ContentType])
                } catch (f: ApiFailure) {
                    return@put fail(f)
                }
                call.respond(HttpStatusCode.OK)
            }
            get("/audio/{id}") {
                val (bytes, type) = try {
                    notes.audio(call.parameters["id"]!!, call.request.queryParameters["key"])
                } catch (f: ApiFailure) {
                    return@get fail(f)
                }
                call.respondBytes(bytes, ContentType.parse(type))
            }

            webSocket("/v1/live") {
                fun msg(m: LiveMessageDto) = Frame.Text(j(m).toString())
                val bearer = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
                val a = accountFor(bearer)
                if (a == null || a.consent?.processing != true) {
                    val code = if (a == null) "unauthorized" else "consent_required"
                    send(msg(LiveMessageDto("error", code = code)))
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, code))
                    return@webSocket
                }
                val language = call.request.queryParameters["language"] ?: "ko-KR"
                val offset = call.request.queryParameters["offset_ms"]?.toLongOrNull() ?: 0L
                val lines = LiveLines(offset, language.startsWith("ko"))
                send(msg(LiveMessageDto("ready")))
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Binary -> lines.feed(frame.readBytes()).forEach { send(msg(it)) }
                        is Frame.Text -> if (runCatching { json.parseToJsonElement(frame.readText()) as JsonObject }
                                .getOrNull()?.get("type")?.let { (it as? JsonPrimitive)?.contentOrNull } == "end") {
                            lines.finish().forEach { send(msg(it)) }
                            close(CloseReason(CloseReason.Codes.NORMAL, "end"))
                            return@webSocket
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    private fun text(body: JsonObject): String =
        (body["text"] as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }
            ?: throw ApiFailure(400, "bad_request", "text is required")

    companion object {
        const val HOST = "127.0.0.1"
        const val REGION = "local-1"
        /** This server's user-pool client id, as the auth config gives it to the Android app. */
        const val CLIENT_ID = "stub-android"
        val AMZ_JSON = ContentType("application", "x-amz-json-1.1")
    }
}

/** `PORT [--dev] [--token-seconds N] [--step-ms N]`; prints the base URL and runs until killed. */
fun main(args: Array<String>) {
    fun flag(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toLongOrNull() }
    val port = args.firstOrNull()?.toIntOrNull() ?: 0
    val server = StubServer(
        port, dev = "--dev" in args,
        tokenSeconds = flag("--token-seconds") ?: 600, stepMs = flag("--step-ms") ?: 1500,
    )
    println(server.start())
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
