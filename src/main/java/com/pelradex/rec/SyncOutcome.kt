/*
 * Possible results of a sync: done, needs login or consent, or failed with a message.
 */
package com.pelradex.rec

sealed interface SyncOutcome {
    data object Done : SyncOutcome

    data object NeedsLogin : SyncOutcome

    data object NeedsConsent : SyncOutcome

    data class Failed(val message: String) : SyncOutcome
}
