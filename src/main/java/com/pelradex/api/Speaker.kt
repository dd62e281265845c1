package com.pelradex.api

import kotlinx.serialization.Serializable

/** A speaker of a recording; [confirmed] once a name has been set for it. */
@Serializable
data class Speaker(
    val id: String,
    val name: String,
    val confirmed: Boolean = false,
)
