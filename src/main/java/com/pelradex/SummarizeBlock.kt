/*
 * Summarises one block while holding a permit from a shared semaphore, and writes the card into
 * slot i of a shared array.
 */
package com.pelradex

import com.pelradex.note.Topic
import com.pelradex.note.TopicRules
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.CancellationException

/** Summarises one block into a titled card. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun AppController.summarizeBlock(
    gate: Semaphore,
    out: Array<Topic?>,
    i: Int,
    block: TopicRules.Block,
    kind: String,
) {
    gate.acquire()
    try {
        val s = try {
            // Only the first 8000 characters of the block are sent.
            api.liveParagraphSummary(block.text.take(8000), kind)
        } catch (e: CancellationException) {
            throw e // a cancelled job stops here instead of passing as a failed block
        } catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException") t: Throwable
        ) {
            null // a failed block just has no card
        }
        if (s != null) out[i] = Topic("t$i", block.startMs, block.endMs, s.title, s.bullets)
    } finally {
        // Releasing in finally frees the permit even if the Topic build or the array write throws,
        // so waiting blocks still run.
        gate.release()
    }
}
