/*
 * Shows the app's root UI by collecting the controller's state flows (preferences, screen, home,
 * consent, message and toast) and drawing the matching screen inside the chosen theme, with a
 * timed toast and two dialogs on top. All state lives in AppController flows. The UI reads those
 * flows and writes back only through controller methods or by setting message and toast to null.
 * The consent dialog picks its wording from whether consentBeforeRecording holds a value. Every
 * user-facing string passes a Korean and an English variant to tr.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.Screen
import com.pelradex.tr
import kotlinx.coroutines.delay

/** Root composable: theme, navigation, toast, consent dialog and message dialog. */
@Composable
fun App(c: AppController) {
    val prefs by c.prefs.collectAsState()
    NotesTheme(prefs.theme) {
        val screen by c.screen.collectAsState()
        val home by c.home.collectAsState()
        val needConsent by c.consentNeeded.collectAsState()
        val consentBeforeRecording by c.consentBeforeRecording.collectAsState()
        val message by c.message.collectAsState()
        val toast by c.toast.collectAsState()

        // Back is intercepted everywhere except on Home with no folder open, so in that one state
        // the platform's default back behaviour applies.
        PlatformBackHandler(enabled = screen != Screen.Home || home.folder != null) {
            c.back()
        }
        KeepScreenOn(prefs.keepAwake)
        // Keyed on Unit, so it runs once when App enters composition, not on each recomposition.
        LaunchedEffect(Unit) { c.refreshLanguage() }

        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // Binding screen to s gives a stable local, so the is-check can smart-cast it to
            // Screen.Detail and read recordingId.
            when (val s = screen) {
                Screen.Home -> HomeScreen(c)
                Screen.Folders -> FoldersScreen(c)
                Screen.Search -> SearchScreen(c)
                Screen.Settings -> SettingsScreen(c)
                Screen.Recording -> RecordingScreen(c)
                is Screen.Detail -> NoteScreen(c, s.recordingId)
                Screen.Login -> AuthScreen(c)
            }
            // Short notice at the top; cleared after a delay unless replaced meanwhile.
            toast?.let { msg ->
                LaunchedEffect(msg) {
                    // The effect is keyed on msg, so a new text cancels the previous wait and
                    // starts a fresh 2200 ms one.
                    delay(2200)
                    // Checking the live value keeps an older timer from clearing a toast that
                    // replaced it. If the same text is set again while it is showing, the state
                    // value does not change and the wait does not restart.
                    if (c.toast.value == msg) c.toast.value = null
                }
                // It is drawn after the screen in the same Box, so it sits on top. The first
                // padding acts as an outer margin, clip and background form the pill, and the last
                // padding spaces the text inside it.
                Text(
                    msg,
                    modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding()
                        .padding(top = 64.dp, start = 24.dp, end = 24.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.inverseSurface)
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        if (needConsent) {
            // A non-null consentBeforeRecording switches every label to the record-now wording;
            // otherwise the upload wording is used.
            ConsentDialog(
                beforeRecording = consentBeforeRecording != null,
                onAgree = c::giveConsent,
                onLater = c::postponeConsent,
            )
        }
        // Both outside dismissal and OK set message to null, which removes the dialog on the next
        // recomposition.
        message?.let {
            AlertDialog(
                onDismissRequest = { c.message.value = null },
                confirmButton = { TextButton(onClick = { c.message.value = null }) { Text("OK") } },
                text = { Text(it) },
            )
        }
    }
}

@Composable
private fun ConsentDialog(beforeRecording: Boolean, onAgree: () -> Unit, onLater: () -> Unit) {
    // Tapping outside or pressing back calls onLater, the same action as the Later or Record only
    // button, so dismissing never counts as agreement.
    AlertDialog(
        onDismissRequest = onLater,
        title = {
            Text(
                tr(
                    if (beforeRecording) "녹음을 서버로 보내 글로 바꿀까요?" else "녹음을 문서로 만들까요?",
                    if (beforeRecording) "Send the recording to the server for live text?" else "Turn the recording into a document?",
                )
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // This opening line and the closing note change with beforeRecording. The three
                // bullet lines between them read the same in both cases.
                Text(
                    tr(
                        if (beforeRecording)
                            "동의하면 녹음하는 동안 소리를 서버로 보내 바로 글로 보여 주고, 끝나면 문서를 만듭니다."
                        else "문서를 만들려면 녹음을 서버로 올려야 합니다.",
                        if (beforeRecording)
                            "If you agree, audio is sent to the server while recording to show live text, and a document is made when you finish."
                        else "To make a document, the recording must be uploaded to the server.",
                    )
                )
                Text(
                    tr(
                        "· 음성과 전사문은 국내(서울)에 보관합니다.",
                        "· Audio and transcripts are stored in Korea (Seoul).",
                    )
                )
                Text(
                    tr(
                        "· 요약과 번역을 만들 때 전사문 글이 해외(미국)의 AI 서비스로 전달됩니다. 음성은 나가지 않습니다.",
                        "· To make summaries and translations, transcript text is sent to an AI service abroad (US). Audio is not sent.",
                    )
                )
                Text(
                    tr(
                        "· 녹음과 전사문은 AI 학습에 쓰이지 않습니다.",
                        "· Recordings and transcripts are not used for AI training.",
                    )
                )
                Text(
                    tr(
                        if (beforeRecording)
                            "동의하지 않아도 녹음할 수 있습니다. 그때는 녹음이 이 기기에만 남고 실시간 글은 나오지 않습니다."
                        else "동의하지 않아도 녹음은 이 기기에 그대로 남습니다.",
                        if (beforeRecording)
                            "You can record without agreeing. The recording then stays on this device only, with no live text."
                        else "If you don't agree, the recording stays on this device.",
                    ),
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        },
        confirmButton = {
            Button(onClick = onAgree) {
                // The confirm label names the action onAgree leads to: starting a recording or
                // uploading one.
                Text(tr(
                    if (beforeRecording) "동의하고 녹음 시작" else "동의하고 올리기",
                    if (beforeRecording) "Agree and record" else "Agree and upload",
                ))
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                // In the recording case the label reads Record only, because declining still lets
                // the recording go ahead, kept on the device.
                Text(tr(
                    if (beforeRecording) "녹음만 하기" else "나중에",
                    if (beforeRecording) "Record only" else "Later",
                ))
            }
        },
    )
}
