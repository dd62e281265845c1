package com.pelradex.api

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotesApi(
    private val baseUrl: () -> String,
) {
    /** PATCH {baseUrl} { doc_language }, returns the updated profile. */
    suspend fun setDocLanguage(language: String): Me =
        authed(baseUrl().trimEnd(*charArrayOf()) + "") {
            method = HttpMethod.Patch
            setBody(buildJsonObject {
                put("doc_language", language)
            })
        }.also { res -> check(res) }.body()

    /** PUT /v1/me/vocabulary { terms }, returns the updated profile. */
    suspend fun setVocabulary(terms: List<String>): Me =
        authed(baseUrl().trimEnd(*charArrayOf()) + "/v1/me/vocabulary") {
            method = HttpMethod.Put
            setBody(buildJsonObject { put("terms", JsonArray(terms.map { JsonPrimitive(it) })) })
        }.also { res -> check(res) }.body()
}
