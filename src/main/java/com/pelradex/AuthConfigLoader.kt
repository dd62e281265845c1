/*
 * Exposes loadAuthConfig as a function reference for callers that need a loader.
 */
package com.pelradex

import com.pelradex.auth.AuthConfig

internal fun AppController.authConfigLoader(): () -> AuthConfig? = ::loadAuthConfig
