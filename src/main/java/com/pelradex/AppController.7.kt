/*
 * Updates the active recording's context text and turns a picked audio file into a new local
 * recording that is queued for upload. setSessionContext changes the in-memory recording first,
 * then saves it to the store, and sends it to the server only when the stored row already has a
 * serverId. importAudioFile copies the file into a directory named by a fresh client id and saves
 * it as a one-chunk recording. It then schedules an upload and calls sync; on failure it deletes
 * that directory and sets message.
 */
package com.pelradex

import com.pelradex.rec.LocalChunk
import com.pelradex.rec.LocalRecording
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 6 of the AppController class. This part holds the
// recording-session context update and the audio file import flow.
// Members used here and declared in other parts:
//   platform, scope, store, api, home, newNote, recording, message,
//   elapsedBeforeMs, runningSince, openAfterUpload
//   fun elapsedMs(): Long
//   fun sync()
/**
 * Part of AppController that covers session context and audio import.
 */
class AppController {
    // Set the current recording's context text.
    // If the recording already has a server id, the context is also PATCHed immediately.
    fun setSessionContext(text: String) {
        val r = recording.value ?: return
        // Input is trimmed and capped at 2000 characters, and blank input becomes null, so "   "
        // clears the context.
        val v = text.trim().take(2000).ifEmpty { null }
        recording.value = r.copy(context = v)
        scope.launch {
            val row = store.update(r.clientId) { it.copy(context = v) }
            // The PATCH is skipped when store.update returns null or the row has no serverId yet;
            // runCatching swallows a failed request, leaving the local value in place.
            if (row?.serverId != null) runCatching { api.patchRecording(row.serverId, mapOf("context" to v)) }
        }
    }

    fun stopRecording() {
        val r = recording.value ?: return
        // Once stopping is set, repeated calls return without touching the timer or recorder.
        if (r.stopping) return
        // The elapsed total is captured before runningSince is cleared.
        elapsedBeforeMs = elapsedMs()
        runningSince = null
        recording.value = r.copy(stopping = true)
        platform.recorder.stop()
    }

    // Pick an existing audio file and upload it in place of a recording.
    fun importAudioFile(kind: String, context: String? = null) {
        if (newNote.value.importing) return // ignore repeated requests while an import is running
        if (!platform.canPickAudioFile) {
            message.value = tr("이 기기에서는 아직 음성 파일을 고를 수 없습니다.", "Picking audio files isn't available on this device yet.")
            return
        }
        scope.launch {
            // The id is "f", then the epoch millis in base 36, then a random number below 1 shl 20
            // (1048576) in base 36, so a random value of 35 adds "z".
            val clientId = "f${Clock.System.now().toEpochMilliseconds().toString(36)}${Random.nextInt(1 shl 20).toString(36)}"
            val dir = store.dirOf(clientId)
            // importing stays set while the picker is open and the local recording is being written.
            newNote.update { it.copy(importing = true) }
            try {
                // The picked file is copied into the recording's directory, limited to 1 GiB.
                val picked = platform.pickAudioFile(dir.toString(), 1073741824L)
                // The directory may already hold files from the picker, so it is removed when
                // nothing was picked.
                if (picked == null) { store.fileSystem.deleteRecursively(dir, false); return@launch } // picker cancelled
                val end = Clock.System.now()
                // A 90000 ms file gets a createdAt 90 seconds before its updatedAt.
                val start = end - picked.durationMs.milliseconds
                // createdAt/updatedAt = the duration backdated from now.
                val rec = LocalRecording(
                    clientId = clientId, kind = kind,
                    createdAt = start.toString(),
                    updatedAt = end.toString(),
                    // The picked file's name (extension minus) as the default title.
                    title = picked.name.substringBeforeLast('.').trim().take(120).ifEmpty { null },
                    chunks = listOf(LocalChunk(0, picked.bytes, picked.durationMs)),
                    folderId = home.value.folder,
                    context = context?.trim()?.take(2000)?.ifEmpty { null },
                    source = "file", ext = picked.ext, mime = picked.contentType,
                )
                store.put(rec)
                newNote.update { it.copy(error = "") }
                // The recording's clientId is stored in openAfterUpload.
                openAfterUpload = clientId
                platform.scheduleUpload() // start the upload worker explicitly
                sync()
            } catch (e: IllegalArgumentException) {
                store.fileSystem.deleteRecursively(dir, false)
                // The exception's own message is shown when present, otherwise a generic one.
                message.value = e.message ?: tr("이 파일은 올릴 수 없습니다.", "This file can't be uploaded.")
            } catch (e: Exception) {
                // Any other failure: remove the copied files and report the error.
                store.fileSystem.deleteRecursively(dir, false)
                // trim drops the trailing space left when e.message is null.
                message.value = tr("파일을 가져오지 못했습니다. ${e.message ?: ""}", "Couldn't import the file. ${e.message ?: ""}").trim()
            } finally {
                newNote.update { it.copy(importing = false) } // reset importing on every path
            }
        }
    }
}
