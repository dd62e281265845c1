/*
 * The app's one activity: it gives AndroidPlatform its two UI hooks (the RECORD_AUDIO request and
 * the audio document picker, both through the activity-result API), gets the process's controller
 * through NotesApp and draws App(c). RecordingService's notification opens it. The hooks are
 * withdrawn when the activity goes away, and a question still open then is answered "no".
 */
package com.pelradex.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.pelradex.NotesApp
import com.pelradex.ui.App
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /** The answer awaited from the permission dialog or the picker that is open, if any. */
    private var micAnswer: CompletableDeferred<Boolean>? = null
    private var pickAnswer: CompletableDeferred<Uri?>? = null

    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micAnswer?.complete(granted)
        micAnswer = null
    }

    private val pickAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pickAnswer?.complete(uri)
        pickAnswer = null
    }

    /** Asks for the microphone; answers at once when it is already granted. */
    private val permissionRequester: suspend () -> Boolean = {
        withContext(Dispatchers.Main) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                val answer = CompletableDeferred<Boolean>()
                micAnswer?.complete(false)
                micAnswer = answer
                askMic.launch(Manifest.permission.RECORD_AUDIO)
                answer.await()
            }
        }
    }

    /** Opens the system document picker for audio; null when the user cancels. */
    private val filePicker: suspend () -> Uri? = {
        withContext(Dispatchers.Main) {
            val answer = CompletableDeferred<Uri?>()
            pickAnswer?.complete(null)
            pickAnswer = answer
            pickAudio.launch(arrayOf("audio/*"))
            answer.await()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val platform = AndroidPlatform.get(this)
        platform.permissionRequester = permissionRequester
        platform.filePicker = filePicker
        val c = NotesApp.controller { AndroidPlatform.get(this) }
        setContent { App(c) }
    }

    override fun onDestroy() {
        val platform = AndroidPlatform.get(this)
        // A newer activity may already have put its own hooks in.
        if (platform.permissionRequester === permissionRequester) platform.permissionRequester = null
        if (platform.filePicker === filePicker) platform.filePicker = null
        micAnswer?.complete(false)
        micAnswer = null
        pickAnswer?.complete(null)
        pickAnswer = null
        super.onDestroy()
    }
}
