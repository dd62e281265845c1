package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotesApi(private val baseUrl: () -> String) {

    // Download link for the recording's audio.
    suspend fun audio(id: String): AudioLink {
        val res = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id/audio") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body()
    }

    // Ask a question about this recording.
    suspend fun ask(id: String, question: String): AskAnswer {
        val body = buildJsonObject { put("question", question) }
        val res = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body)
            // Answers can take a while, so allow a longer request timeout.
            timeout { requestTimeoutMillis = 150_000 }
        }
        check(res)
        return res.body()
    }

}
