/*
 * Uploads a recording chunk in two steps: uploadUrl POSTs the content type and gets back an
 * UploadTarget, then putChunk PUTs the bytes to that target's URL with its headers.
 */
package com.pelradex.api

import com.pelradex.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotesApi(private val http: HttpClient, private val baseUrl: () -> String) {

    // --- upload targets ---
    suspend fun uploadUrl(recordingId: String, seq: Int, contentType: String): UploadTarget {
        // Each chunk has its own path; recording r1 with seq 3 gives
        // /v1/recordings/r1/chunks/3/upload-url.
        val path = "/v1/recordings/$recordingId/chunks/$seq/upload-url"
        val body = buildJsonObject {
            put("content_type", contentType)
        }
        // baseUrl is read on every call, and trimming '/' stops a base ending in '/' from
        // producing '//' before path.
        val res = authed(baseUrl().trimEnd('/') + path) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        check(res)
        return res.body()
    }

    /** PUT one chunk's bytes to the upload target's URL with the target's headers. */
    suspend fun putChunk(target: UploadTarget, bytes: ByteArray) {
        // Uses http directly, not authed, and sends only the target's headers.
        val res = http.request(target.url) {
            method = HttpMethod.Put
            for ((k, v) in target.headers) header(k, v)
            setBody(bytes)
        }
        // Any status outside 200–299 throws ApiException.
        if (!res.status.isSuccess())
            throw ApiException(res.status.value, "upload_failed", tr("조각을 올리지 못했습니다(${res.status.value}).", "Couldn't upload a chunk (${res.status.value})."))
    }

}
