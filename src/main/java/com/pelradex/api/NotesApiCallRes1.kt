/*
 * Combines an HTTP method, an optional JSON body and extra configuration into a single
 * request-builder function. The caller's block runs last, so it can override the method or content
 * type set before it.
 */
package com.pelradex.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

/**
 * Sets the request method, attaches an optional JSON body and then applies the caller's
 * extra request configuration.
 */
class NotesApiCallRes1(
    private val method: HttpMethod,
    private val body: JsonObject?,
    private val block: HttpRequestBuilder.() -> Unit,
) : HttpRequestBuilder.() -> Unit {
    override fun invoke(authed: HttpRequestBuilder) {
        authed.apply {
            this.method = this@NotesApiCallRes1.method
            // When the body is null, neither a Content-Type header nor a body is set.
            this@NotesApiCallRes1.body?.let { jsonBody ->
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
            this@NotesApiCallRes1.block(this)
        }
    }
}
