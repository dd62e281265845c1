/*
 * Uploads recording chunks and reports them over HTTP through a shared Ktor client. putChunkFile
 * streams one local chunk file with a PUT to a target URL and headers supplied by the caller, and
 * throws on a non-2xx status. chunkDone posts that chunk's byte count and duration to a recordings
 * path built from baseUrl.
 */
package com.pelradex.api

import com.pelradex.tr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okio.FileSystem
import okio.Path

class NotesApi(
    private val http: HttpClient,
    private val baseUrl: () -> String,
) {
    // ── chunked upload ──

    /** Upload one chunk file to its target url with the target's headers.
     *  A non-2xx response throws. */
    suspend fun putChunkFile(target: UploadTarget, fs: FileSystem, path: Path, size: Long, contentType: String) {
        // A content type that cannot be parsed falls back to application/octet-stream instead of
        // failing the upload.
        val ct = runCatching { ContentType.parse(contentType) }
            .getOrDefault(ContentType.Application.OctetStream)
        val stmt = http.prepareRequest(target.url) {
            method = HttpMethod.Put
            // the content type comes with the body, so a Content-Type header from the target is skipped
            target.headers.filterKeys { !it.equals("Content-Type", ignoreCase = true) }
                .forEach { (k, v) -> header(k, v) }
            // Long.MAX_VALUE removes the request time limit for this call, so a slow transfer of a
            // large chunk is not cut off.
            timeout { requestTimeoutMillis = Long.MAX_VALUE }
            setBody(UploadBody(size, ct, fs, path))
        }
        val res = stmt.execute()
        if (!res.status.isSuccess())
            throw ApiException(
                res.status.value, "upload_failed",
                tr("파일을 올리지 못했습니다(${res.status.value}).",
                    "Couldn't upload the file (${res.status.value}).")
            )
    }

    suspend fun chunkDone(recordingId: String, seq: Int, bytes: Long, durationMs: Long): JsonObject {
        val method = HttpMethod.Post
        val path = "/v1/recordings/$recordingId/chunks/$seq/done"
        val body = buildJsonObject {
            put("bytes", bytes); put("duration_ms", durationMs)
        }
        // baseUrl is read again on every call, and trailing slashes are trimmed so the path does
        // not follow a double slash.
        val res = authed(baseUrl().trimEnd('/') + path) {
            this.method = method
            setBody(body)
        }
        check(res); return res.body()
    }
}
