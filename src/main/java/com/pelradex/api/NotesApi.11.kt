package com.pelradex.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Client for the notes backend API. */
class NotesApi(private val baseUrl: () -> String, private val token: () -> String) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 20_000
            socketTimeoutMillis = 60_000
        }
    }

    private suspend fun authed(url: String, block: HttpRequestBuilder.() -> Unit): HttpResponse =
        client.request(url) {
            header(HttpHeaders.Authorization, "Bearer ${token()}")
            contentType(ContentType.Application.Json)
            block()
        }

    private suspend fun check(res: HttpResponse) {
        if (!res.status.isSuccess()) throw ApiException(res.status.value, res.bodyAsText().take(300))
    }

    /** Fetches one recording. */
    suspend fun recording(id: String): Recording = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id") { method = HttpMethod.Get }.also { check(it) }.body()

    suspend fun retry(id: String): Recording = authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id/retry") { method = HttpMethod.Post; setBody(JsonObject(emptyMap())) }.also { check(it) }.body()

    suspend fun deleteRecording(id: String) {
        authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/recordings/$id") { method = HttpMethod.Delete }.also { check(it) }
    }

}
