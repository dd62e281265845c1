package com.pelradex.auth

/** The account call a Cognito error came from; some errors read differently per action. */
enum class CognitoAction { SignUp, Confirm, Resend, SignIn, Refresh, Forgot, ResetPassword, Revoke }
