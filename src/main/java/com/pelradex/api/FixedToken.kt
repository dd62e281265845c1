/*
 * Wraps a lambda as a TokenSource, calling it again on each token request.
 */
package com.pelradex.api

/**
 * A fixed token source: renewal keeps the interface defaults, and the token
 * is re-read from the provider on every call.
 */
class FixedToken(private val value: () -> String?) : TokenSource {
    /**
     * A null from the lambda is returned unchanged.
     */
    override suspend fun token(): String? = value()
}
