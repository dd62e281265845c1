package com.pelradex

/**
 * State of the new-note sheet: the selected tab, the note [kind], the note's guidance
 * text and whether an import is in progress.
 */
data class NewNoteUi(
    val tab: Int = 0,
    val kind: String = "lecture",
    /** Guidance for this note; empty by default. */
    val context: String = "",
    val importing: Boolean = false,
)
