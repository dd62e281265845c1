package com.pelradex.ui

/** The note detail's overlay variants. */
enum class NoteSheetKind { More, Share, Template, Ask, Speakers, Folder, Todos }
