package com.pelradex

/**
 * State of the new-note sheet: the selected tab, the note [kind], the note's guidance
 * text, whether an import is in progress, and the import's picked file and error.
 */
data class NewNoteUi(
    val tab: Int = 0,
    val kind: String = "lecture",
    /** Guidance for this note; empty by default. */
    val context: String = "",
    val importing: Boolean = false,
    /** Name of the audio file picked for import; empty when none. */
    val selectedFile: String = "",
    /** The import tab's error text; empty when there is none. */
    val error: String = "",
)
