package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

// This file shows part 15 of 16 of the NotesApi class: the recording-item calls
// that delete an item and undo the last change, sending each request through the
// shared authenticated helper and decoding the reply as an EditResult.
// Used here, declared in other parts:
//   private suspend fun authed(url: String, block: HttpRequestBuilder.() -> Unit): HttpResponse
//   private suspend fun check(res: HttpResponse)
class NotesApi(
    private val baseUrl: () -> String,
) {
    suspend fun deleteItem(recordingId: String, itemId: String): EditResult {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/items/$itemId") {
            method = HttpMethod.Delete
        }
        check(res)
        return res.body()
    }

    suspend fun undo(recordingId: String): EditResult {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/undo") {
            method = HttpMethod.Post
            // The server expects an empty JSON object as the request body.
            setBody(JsonObject(emptyMap()))
        }
        check(res)
        return res.body()
    }
}
