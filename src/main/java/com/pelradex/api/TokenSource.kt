package com.pelradex.api

/** Supplies access tokens to the API client. */
interface TokenSource {
    /** The current access token. */
    suspend fun token(): String?

    /** The server rejected [rejected]. Returns true if a fresh token is now
     *  available to retry with; the default never renews. */
    suspend fun renew(rejected: String?): Boolean = false

    /** A token obtained by renewing was rejected again. Does nothing by default. */
    suspend fun rejectedAgain() {}
}
