/*
 * Serializable record of a user's tokens and expiry time in milliseconds; idToken defaults to
 * null.
 */
package com.pelradex.auth

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val email: String,
    val clientId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val idToken: String? = null,
)
