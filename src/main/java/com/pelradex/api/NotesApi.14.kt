package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotesApi(
    private val baseUrl: () -> String,
) {

    /** Confirms an item of a recording and returns the edit result. */
    suspend fun confirmItem(recordingId: String, itemId: String): EditResult {
        val body = buildJsonObject { put("confirm", true) }
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/items/$itemId") {
            method = HttpMethod.Patch
            setBody(body)
        }
        check(res)
        return res.body()
    }

    /** Replaces the text of an item of a recording and returns the edit result. */
    suspend fun editItem(recordingId: String, itemId: String, text: String): EditResult {
        val body = buildJsonObject { put("text", text) }
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/items/$itemId") {
            method = HttpMethod.Patch
            setBody(body)
        }
        check(res)
        return res.body()
    }
}
