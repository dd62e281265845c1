package com.pelradex.api

import kotlinx.serialization.Serializable

/** Consent flags; both default to false. */
@Serializable
data class Consent(
    val processing: Boolean = false,
    val overseas: Boolean = false,
)
