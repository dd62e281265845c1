package com.pelradex.auth

/** Tokens from a Cognito sign-in or refresh; a refresh may leave [refreshToken] null. */
data class CognitoTokens(
    val accessToken: String,
    val idToken: String?,
    val refreshToken: String?,
    val expiresInSeconds: Long,
)
