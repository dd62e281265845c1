package com.pelradex

import com.pelradex.auth.AuthConfig
import kotlinx.serialization.Serializable

/** An auth configuration cached together with the base URL it belongs to. */
@Serializable
data class CachedAuthConfig(val baseUrl: String, val config: AuthConfig)
