/*
 * A suspending callback that takes a temporary and a destination URI and returns without doing
 * anything.
 */
package com.pelradex.rec

/** Default callback that ignores both arguments and does nothing. */
internal class NoOpUploadCallback {
    suspend operator fun invoke(temporaryUri: String, destinationUri: String) {
    }
}
