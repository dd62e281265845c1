/*
 * Drives the home list end to end. A note seeded on the server appears after a pull-to-refresh and
 * is polled until its status reads ready. Tapping it opens its detail screen. After the server is
 * stopped and the list is pulled again, an error message shows and the note stays listed.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import com.pelradex.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeListTest : NoteJob() {

    @Test
    fun listsServerNotesUntilReadyOpensOneAndGoesOffline() {
        app.waitFor(ui) { app.c.home.value.loaded }
        val id = app.seedNote("Budget review", "meeting")
        app.pullDown(ui)
        app.waitFor(ui) { app.c.home.value.remote.isNotEmpty() }
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Budget review"))
        // the list polls while the note is processing
        app.waitFor(ui) { app.c.home.value.remote.single().status == "ready" }
        ui.onNodeWithText("Budget review").performClick()
        app.waitFor(ui) { app.c.screen.value == Screen.Detail(id) }
        // Navigation back runs on the activity's thread through onActivity, so the list is in view
        // again before the server goes away.
        ui.activityRule.scenario.onActivity { app.c.back() }
        app.server.stop()
        app.pullDown(ui)
        app.waitFor(ui) { shown("Can't reach the server") }
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Budget review"))
        ui.onNodeWithText("Budget review").assertExists()
    }
}
