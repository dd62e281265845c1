package com.pelradex.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

class NotesApi(
    private val http: HttpClient,
    private val baseUrl: () -> String,
    private val tokens: TokenSource,
) {
    /**
     * Constructor for callers that only have a raw-token lambda.
     * Wraps it in a [FixedToken].
     */
    constructor(
        http: HttpClient,
        baseUrl: () -> String,
        token: () -> String,
    ) : this(http, baseUrl, FixedToken(token))

    /**
     * Single choke point for authenticated calls. Reads the token once per
     * attempt, attaches `Authorization: Bearer`, and on a 401 lets the source
     * renew once and retries the SAME request with the fresh token.
     * - 401 with a successful renew -> exactly one retry.
     * - 401 with a failed renew -> the original 401 response is returned (no
     *   retry); a second 401 does NOT re-trigger renew.
     * - non-401 (2xx/4xx/5xx) -> returned as-is (no renew, no retry).
     */
    private suspend fun authed(
        url: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpResponse {
        val used = tokens.token()
        val res = http.prepareRequest {
            url(url)
            header(HttpHeaders.Authorization, "Bearer $used")
            block()
        }.execute()
        if (res.status != HttpStatusCode.Unauthorized) return res

        // First 401: attempt a single renew + retry.
        if (!tokens.renew(used)) return res // renew refused -> 401 back to caller
        val fresh = tokens.token()
        val retried = http.prepareRequest {
            url(url)
            header(HttpHeaders.Authorization, "Bearer $fresh")
            block()
        }.execute()
        // If the retried request is STILL 401, report it via the rejected-again
        // hook and return it as-is; no second renew is attempted.
        if (retried.status == HttpStatusCode.Unauthorized) tokens.rejectedAgain()
        return retried
    }

    private suspend inline fun <reified T> call(
        method: HttpMethod, path: String, body: JsonObject? = null, crossinline block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val resp = authed(baseUrl().trimEnd('/') + path) {
            this.method = method
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            block()
        }
        check(resp); return resp.body()
    }
}
