/*
 * Builds the 401 sign-in error, with its message given to tr in Korean and English, and decides
 * which ApiException failures mean the user must sign in.
 */
package com.pelradex.api

import com.pelradex.tr

/** Codes for [ApiException.code]. */
const val LOGIN_REQUIRED = "login_required"
/**
 * A non-401 failure with this code never counts as needsLogin, but the same code with status 401
 * does.
 */
const val SERVER_UNREACHABLE = "server_unreachable"

/** The 401 error telling the user to sign in. */
fun loginRequired() = ApiException(
    401, LOGIN_REQUIRED,
    tr("로그인이 필요합니다. 로그인하면 이어서 올라갑니다.",
       "Sign in required. Uploads resume after you sign in."),
)

/** True when an API failure means the user has to sign in. */
val ApiException.needsLogin: Boolean
    get() = code == LOGIN_REQUIRED
        || code == "unauthorized"
        // Any other 401 counts too, except one reported as upload_failed.
        || status == 401 && code != "upload_failed"
