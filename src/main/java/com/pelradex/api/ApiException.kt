package com.pelradex.api

/** An API error: HTTP status, machine code, and a human message. */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val missing: List<Int> = emptyList(),
) : Exception(message)
