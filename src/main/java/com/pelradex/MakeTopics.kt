/*
 * Launches one summary job per block in the given scope, with at most three running at once, and
 * waits for all of them. It then keeps the successful cards in block order, saves them, and
 * updates the detail state. Each job writes only its own index of out, so cards follow block order
 * rather than the order they finish.
 */
package com.pelradex

import com.pelradex.note.Topic
import com.pelradex.note.TopicRules
import com.pelradex.note.TopicSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/**
 * Makes the topic cards for cut blocks (TopicRules), three at a time
 * (Semaphore).
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun AppController.makeTopics(
    scope: CoroutineScope,
    blocks: List<TopicRules.Block>,
    id: String,
    kind: String,
) {
    val out = arrayOfNulls<Topic>(blocks.size)
    val gate = Semaphore(3)
    val jobs = blocks.mapIndexed { i, b ->
        scope.launch { summarizeBlock(gate, out, i, b, kind) }
    }
    jobs.joinAll()
    // This drops failed blocks but keeps order; for example, if block 2 of 5 fails, the topics are
    // t0, t1, t3 and t4.
    val topics = out.filterNotNull()
    // When nothing succeeded, nothing is saved and the previous topics stay in detail.
    val tagged: TopicSummary? = if (topics.isEmpty()) {
        null
    } else {
        val t = TopicSummary("transcript", topics)
        topicStore.save(id, t)
        t
    }
    // The detail is only updated while currentId() still matches id; otherwise topicsWorking is not
    // reset here.
    if (currentId() == id) {
        detail.update { d -> d.copy(topics = tagged ?: d.topics, topicsWorking = false) }
    }
    if (topics.size < blocks.size) {
        message.value = tr(
            "요약을 ${blocks.size}개 가운데 ${topics.size}개만 만들었습니다. 다시 누르면 처음부터 만듭니다.",
            "Made only ${topics.size} of ${blocks.size} summaries. Tap again to start over.",
        )
    }
}
