/*
 * Coordinates uploads, consent and the open recording through shared state flows, running its work
 * in a coroutine scope. sync asks the engine to upload queued work. It then maps the outcome to
 * the home network flag (true only on Failed) or a consent prompt, and opens the server copy of a
 * watched recording once it has left the local store. The consent methods set consentNeeded, then
 * either start a recording that was waiting on consent or fall back to sync.
 */
package com.pelradex

import com.pelradex.rec.SyncOutcome
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppController {

    /** The recording the user is currently watching through the upload. */
    private var openAfterUpload: String? = null

    // --- server I/O ---------------------------------------------------------

    /** Upload anything queued, then update the home and recording state. */
    fun sync() {
        scope.launch {
            val active = recording.value?.clientId
            val uploadingId = openAfterUpload
            // The server id is read before syncing, because a finished upload removes the entry
            // from the store and the id could no longer be looked up afterward.
            val uploadingServerId = uploadingId?.let { store.get(it)?.serverId }

            when (val outcome = engine.syncAll(activeRecordingId = active)) {
                SyncOutcome.NeedsConsent -> askConsent()
                SyncOutcome.NeedsLogin -> home.update { it.copy(network = false) }
                is SyncOutcome.Failed -> home.update { it.copy(network = true) }
                SyncOutcome.Done -> {
                    home.update { it.copy(network = false) }
                    // A missing store entry after Done is taken to mean the watched upload
                    // finished.
                    if (uploadingId != null && store.get(uploadingId) == null) {
                        // It finished uploading: go there.
                        openAfterUpload = null
                        val id = uploadingServerId
                            ?: runCatching { api.recordings().firstOrNull()?.id }.getOrNull()
                        if (id != null && screen.value == Screen.Home) open(id)
                    }
                }
            }
            // Take the uploaded chunk count from the local store when it still holds the recording.
            recording.update {
                if (it == null) null
                else it.copy(
                    uploadedChunks = store.get(it.clientId)?.storedCount ?: it.uploadedChunks,
                )
            }
            if (screen.value == Screen.Home) refreshHome()
        }
    }

    // --- consent ------------------------------------------------------------

    fun askConsent() {
        // Only surface it when no recording is in progress.
        if (recording.value == null) consentNeeded.value = true
    }

    fun requestConsent() {
        // Always open the sheet, whether or not a recording is in progress.
        consentNeeded.value = true
    }

    fun giveConsent() {
        scope.launch {
            runCatching { api.consent(textEnhance = true, aiNote = true) }
                .onSuccess {
                    me.value = it
                    consentNeeded.value = false
                    val wasRecording = consentBeforeRecording.value
                    consentBeforeRecording.value = null
                    // A recording waiting on consent starts with live processing; otherwise a sync
                    // runs.
                    if (wasRecording != null) beginRecording(wasRecording, withLive = true) else sync()
                }
                .onFailure { message.value = tr("동의를 저장하지 못했습니다. 연결을 확인해 주세요.", "Couldn't save your consent. Check your connection.") }
        }
    }

    fun postponeConsent() {
        consentNeeded.value = false
        // If a recording was waiting on consent, start it without live processing.
        val wasAboutToRecord = consentBeforeRecording.value
        consentBeforeRecording.value = null
        if (wasAboutToRecord != null) {
            scope.launch { beginRecording(wasAboutToRecord, withLive = false) }
        } else {
            // Clearing this stops a later sync from navigating to the watched recording.
            openAfterUpload = null
        }
    }
}
