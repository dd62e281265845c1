package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class NotesApi(
    private val baseUrl: () -> String,
) {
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
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/complete") {
            method = HttpMethod.Post
            setBody(body)
        }
        check(res)
        return res.body()
    }

    suspend fun recordings(query: String? = null, folder: String? = null): List<Recording> {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings") {
            method = HttpMethod.Get
            if (!query.isNullOrBlank()) parameter("", query)
            if (!folder.isNullOrBlank()) parameter("folder", folder)
        }
        check(res)
        return res.body<RecordingList>().recordings
    }

}
