package com.pelradex

import com.pelradex.api.Evidence

/**
 * Holds one question with its answer (null by default), supporting evidence and failure flag.
 */
data class AskEntry(val id: Int, val question: String, val answer: String? = null, val evidence: List<Evidence> = emptyList(), val failed: Boolean = false)
