/*
 * Exposes saveAuthConfig as a function reference for callers that need a saver.
 */
package com.pelradex

import com.pelradex.auth.AuthConfig

internal fun AppController.authConfigSaver(): (AuthConfig) -> Unit = ::saveAuthConfig
