/*
 * Immutable authentication screen state, starting at the sign-in step with an empty email and no
 * messages.
 */
package com.pelradex

data class AuthUi(
    val step: AuthStep = AuthStep.SignIn,
    val email: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
)
