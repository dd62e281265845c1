package com.pelradex.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's sign-in setup (`GET /v1/auth/config`): [provider] is "cognito" or "dev"; for Cognito,
 * the region, the Android app client id and, when the server gives one, the Cognito
 * endpoint to use instead of the regional one (a stand-in on this machine, for instance).
 */
@Serializable
data class AuthConfig(
    val provider: String,
    val region: String? = null,
    val android: String = "",
    @SerialName("cognito_endpoint") val cognitoEndpoint: String? = null,
) {
    /** This app's client id (the Android one); null when the server gives none. */
    val clientId: String? get() = android.ifBlank { null }

    /** True when sign-in goes through Cognito; otherwise the server runs without sign-in. */
    val isCognito: Boolean get() = provider == "cognito"
}
