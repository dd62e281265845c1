/*
 * States a summary passes through: none, generating, then done or failed.
 */
package com.pelradex.rec

enum class SummaryState { None, Generating, Done, Failed }
