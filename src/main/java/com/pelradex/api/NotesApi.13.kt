package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.put

class NotesApi(
    private val baseUrl: () -> String,
) {

    // ── Prompt templates ───────────────────────────────────────────────
    /** GET /v1/templates */
    suspend fun templates(): List<TemplateInfo> {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/templates") { }
        check(res)
        return res.body<TemplateList>().templates
    }

    /** POST /v1/recordings/{id}/speakers/rename — renames a speaker with scope "all". */
    suspend fun renameSpeaker(
        recordingId: String,
        speakerId: String,
        name: String,
    ): EditResult {
        val b = kotlinx.serialization.json.buildJsonObject {
            put("speaker_id", speakerId)
            put("name", name)
            put("scope", "all")
        }
        val res = authed(
            "${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/speakers/rename",
        ) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(b)
        }
        check(res)
        return res.body()
    }

}
