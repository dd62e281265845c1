package com.pelradex.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.pelradex.AppRule
import com.pelradex.Screen
import com.pelradex.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    private val app = AppRule()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(ui)

    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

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
        ui.activityRule.scenario.onActivity { app.c.back() }
        app.server.stop()
        app.pullDown(ui)
        app.waitFor(ui) { shown("Can't reach the server") }
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Budget review"))
        ui.onNodeWithText("Budget review").assertExists()
    }
}
