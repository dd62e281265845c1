/*
 * A singleton that can be passed wherever an HttpRequestBuilder extension lambda is expected, as a
 * do-nothing default.
 */
package com.pelradex.api

import io.ktor.client.request.HttpRequestBuilder

/** Default request customisation: leaves the request unchanged. */
object NotesApiCall2 : HttpRequestBuilder.() -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
    }
}
