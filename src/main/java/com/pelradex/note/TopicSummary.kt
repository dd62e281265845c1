/*
 * Serializable record of a source string and its topic list, stored per note.
 */
package com.pelradex.note

import kotlinx.serialization.Serializable

@Serializable
data class TopicSummary(val source: String, val topics: List<Topic>)
