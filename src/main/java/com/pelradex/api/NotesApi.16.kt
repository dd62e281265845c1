package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotesApi(
    private val baseUrl: () -> String,
) {
    suspend fun setTodoStatus(todoId: String, status: String): EditResult =
        authed("${baseUrl().trimEnd(*charArrayOf())}/v1/todos/$todoId") {
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("status", status) })
        }.also { check(it) }.body()

    suspend fun regenerate(recordingId: String, templateId: String): Recording =
        authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$recordingId/documents") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("template_id", templateId) })
        }.also { check(it) }.body()

}
