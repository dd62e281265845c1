/*
 * Finishes stopping a recording after a short delay: it saves a topic from the live paragraphs,
 * stamps the end time, clears the recording state, leaves the recording screen and queues an
 * upload.
 */
package com.pelradex

import com.pelradex.note.TopicRules
import kotlinx.coroutines.delay

internal suspend fun AppController.finishStop(listener: AppController.Listener) {
    delay(300)

    // 라이브 문단에서 토픽을 뽑아 녹음의 서버 id(없으면 clientId)로 저장한다.
    val topic = TopicRules.fromLive(liveTranscriber.state.value.paragraphs)
    if (topic != null) {
        val serverId = store.get(listener.clientId)?.serverId ?: listener.clientId
        topicStore.save(serverId, topic)
    }

    translator.clear()
    // An existing endedAt is kept, so the time is set only while it is still null.
    store.update(listener.clientId) { it.copy(endedAt = it.endedAt ?: now()) }
    openAfterUpload = listener.clientId
    recording.value = null
    runningSince = null
    if (screen.value == Screen.Recording) {
        backStack.clear()
        screen.value = Screen.Home
    }
    platform.scheduleUpload()
    sync()
}
