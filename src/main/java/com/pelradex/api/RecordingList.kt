/*
 * Serializable wrapper for a required recordings list, so decoding fails if the key is missing.
 */
package com.pelradex.api

import kotlinx.serialization.Serializable

@Serializable
data class RecordingList(val recordings: List<Recording>)
