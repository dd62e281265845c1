package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * Members used here but declared elsewhere in this class:
 *   private suspend fun authed(url: String, block: HttpRequestBuilder.() -> Unit): HttpResponse
 *   private suspend fun check(res: HttpResponse)
 */
class NotesApi(
    private val baseUrl: () -> String,
) {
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
}
