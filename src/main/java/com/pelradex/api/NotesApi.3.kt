package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the NotesApi class: the consent and live paragraph
// summary calls, which build a JSON body, send an authorised POST and decode the reply.
// Members used here but declared in other parts:
//   private suspend fun authed(url: String, block: HttpRequestBuilder.() -> Unit): HttpResponse
//   private suspend fun check(res: HttpResponse)
//   suspend fun liveParagraphTranslate(text: String, target: String, kind: String, previous: String? = null): ParagraphTranslation
class NotesApi(
    private val baseUrl: () -> String,
) {
    /** Sends the processing and overseas consent choices and returns the updated profile. */
    suspend fun consent(processing: Boolean, overseas: Boolean): Me {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/me/consent") {
            method = HttpMethod.Post
            setBody(buildJsonObject {
                put("processing", processing); put("overseas", overseas)
            })
        }
        check(res)
        return res.body()
    }

    /** Summarises one paragraph of a live note. */
    suspend fun liveParagraphSummary(text: String, kind: String): ParagraphSummary {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/live/paragraphs/summary") {
            method = HttpMethod.Post
            timeout { requestTimeoutMillis = 30_000 }
            setBody(buildJsonObject { put("text", text); put("kind", kind) })
        }
        check(res)
        return res.body()
    }
}
