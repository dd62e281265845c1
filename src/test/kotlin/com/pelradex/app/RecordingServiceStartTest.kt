package com.pelradex.app

import android.content.Intent
import com.pelradex.AppRule
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingServiceStartTest {
    @get:Rule val app = AppRule()

    private fun start(intent: Intent?) =
        Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun endsItselfWithoutARequestAndTheStopActionWithoutAController() {
        // a restart by the system (no intent) or a start with no request waiting records nothing
        val bare = start(null)
        assertTrue(shadowOf(bare).isStoppedBySelf)
        assertNull(shadowOf(bare).lastForegroundNotification)
        assertNull(RecordingService.active)
        // the notification's Stop after the app's process is gone just ends the service
        val stop = start(Intent(app.app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP))
        assertTrue(shadowOf(stop).isStoppedBySelf)
    }
}
