package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class NotesApi(
    private val baseUrl: () -> String,
) {

    suspend fun folders(): List<FolderInfo> {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/folders") { method = HttpMethod.Get }
        check(res)
        return res.body<FolderList>().folders
    }

    suspend fun patchRecording(id: String, fields: Map<String, String?>): Recording {
        val res = authed("${baseUrl().trimEnd(*charArrayOf())}/v1/recordings/$id") {
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)
            // A null field value is sent as JSON null.
            setBody(JsonObject(fields.mapValues<_, _, JsonPrimitive> { (_, v) -> if (v == null) JsonNull else JsonPrimitive(v) }))
        }
        check(res)
        return res.body()
    }

}
