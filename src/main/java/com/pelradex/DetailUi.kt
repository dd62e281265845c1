/*
 * Immutable detail-screen state that combines one recording's fetched content with view and
 * progress flags. A default instance has loading set to true and all content null or empty.
 * Changes are made by copying it into a new instance.
 */
package com.pelradex

import com.pelradex.api.Document
import com.pelradex.api.Recording
import com.pelradex.api.TemplateInfo
import com.pelradex.api.Todo
import com.pelradex.api.Transcript
import com.pelradex.note.TopicSummary

data class DetailUi(
    val recording: Recording? = null,
    val document: Document? = null,
    val transcript: Transcript? = null,
    val todos: List<Todo> = emptyList(),
    val templates: List<TemplateInfo> = emptyList(),
    val tab: Int = 0,
    val originalMode: Int = 0,
    val topics: TopicSummary? = null,
    val topicsWorking: Boolean = false,
    val focusSegment: Int? = null,
    val asks: List<AskEntry> = emptyList(),
    val asking: Boolean = false,
    val undoable: String? = null,
    val loading: Boolean = true,
)
