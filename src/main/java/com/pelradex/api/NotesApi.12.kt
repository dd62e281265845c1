package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

/** Network calls of the notes API, on top of the authenticated [authed] requests. */
class NotesApi(private val baseUrl: () -> String) {

    /** Structured document for a recording. */
    suspend fun document(id: String): Document {
        val res = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id/document") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body<Document>()
    }

    /** Transcript for a recording. */
    suspend fun transcript(id: String): Transcript {
        val res = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id/transcript") {
            method = HttpMethod.Get
        }
        check(res)
        return res.body<Transcript>()
    }

    /** Todos for a recording. */
    suspend fun todos(recordingId: String): List<Todo> {
        val res = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/todos") {
            method = HttpMethod.Get
            parameter("recording_id", recordingId)
        }
        check(res)
        return res.body<TodoList>().todos
    }

}
