/*
 * Starts a recording from the app and runs the RecordingService it asked for by hand. It checks
 * the foreground notification, the microphone service type and the held wake lock. Next it makes
 * every microphone read fail and expects a changed ongoing notification plus a high-importance
 * alert, then restores the microphone to see both undone. Finally the notification's Stop action
 * must end the recording, return home, stop the service and release the notification and the lock.
 * Notification 1 is the ongoing one and 2 the alert.
 */
package com.pelradex.jobs

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.media.AudioRecord
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelradex.Host
import com.pelradex.Screen
import com.pelradex.app.MainActivity
import com.pelradex.app.RecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest : NoteJob(chunkSeconds = 1) {
    private val manager get() = app.app.getSystemService(NotificationManager::class.java)
    private val notes get() = shadowOf(manager)
    private fun title(id: Int) = notes.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun recordsInAForegroundServiceWithItsNotificationAlertAndStopAction() {
        app.waitFor(ui) { app.c.home.value.loaded }
        ui.onNodeWithText("Record").performClick()
        ui.onNodeWithText("Start recording").performClick()
        // the system starts the service the app asked for
        ui.waitUntil { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app.app).peekNextStartedService() != null }
        val intent = shadowOf(app.app).nextStartedService
        // The service is built and started by hand from the recorded intent, so its onCreate and
        // onStartCommand run.
        val service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("Recording", ongoing.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(ongoing.contentIntent).savedIntent.component?.className)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        app.waitFor(ui) { app.c.recording.value!!.closedChunks >= 1 }

        // the microphone is lost: the ongoing text says so and a loud alert is posted, both taken back when it returns
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read reports a dead object, and the app responds by showing the microphone as
            // unavailable.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
        })
        app.waitFor(ui) { notes.getNotification(2) != null && shown("The microphone is unavailable") }
        assertEquals("Recording paused for now", title(1))
        val alert = notes.getNotification(2)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(alert.channelId).importance)
        ShadowAudioRecord.setSource(Host.Microphone())
        // Both the alert and the recording's interrupted state clear once reads succeed again.
        app.waitFor(ui) { notes.getNotification(2) == null && app.c.recording.value!!.interrupted == null }
        assertEquals("Recording", title(1))

        // the notification's Stop ends the recording like the in-app stop; the service lets go of everything
        val stop = ongoing.actions.single()
        assertEquals("Stop", stop.title)
        // Sending the action's PendingIntent acts as a tap on Stop.
        stop.actionIntent.send()
        app.waitFor(ui) { app.c.recording.value == null && app.c.screen.value == Screen.Home }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(notes.getNotification(1))
        assertTrue(!lock.isHeld && RecordingService.active == null)
    }
}
