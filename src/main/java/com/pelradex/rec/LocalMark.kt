package com.pelradex.rec

import kotlinx.serialization.Serializable

@Serializable
data class LocalMark(val kind: String, val atMs: Long, val text: String? = null)
