/*
 * Holds a sign-up outcome: whether the user is confirmed, plus an optional destination.
 */
package com.pelradex.auth

data class SignUpResult(val userConfirmed: Boolean, val destination: String?)
