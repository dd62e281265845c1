package com.pelradex.auth

/** Sign-in state as [Auth] publishes it. */
sealed interface AuthState {
    /** No auth config yet, so nothing can be decided. */
    data object Unknown : AuthState

    /** The server runs without sign-in. */
    data object Dev : AuthState

    data class LoggedIn(val email: String) : AuthState

    /** Signed out; [email] is the last known account, [expired] when the session died rather than was left. */
    data class LoggedOut(val email: String?, val expired: Boolean = false) : AuthState
}
