/*
 * Lists the authentication forms: sign in, sign up, confirmation, forgotten password, and password
 * reset.
 */
package com.pelradex

/** 어떤 폼을 보여 줄지. */
enum class AuthStep {
    SignIn,
    SignUp,
    Confirm,
    Forgot,
    ResetPassword,
}
