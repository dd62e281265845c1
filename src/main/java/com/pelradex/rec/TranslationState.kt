/*
 * Lifecycle of one translation: still working, finished, or failed.
 */
package com.pelradex.rec

enum class TranslationState { Working, Done, Failed }
