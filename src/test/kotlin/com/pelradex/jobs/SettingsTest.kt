/*
 * Walks the settings controls through the UI and checks each change in the controller's state or
 * in the window's views. A second StubServer serves as the other server for the developer menu. A
 * fresh AppController built on the same platform must then read back identical settings. The
 * @After hook resets I18n.lang, because this test leaves the app in Korean.
 */
package com.pelradex.jobs

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelradex.AppController
import com.pelradex.I18n
import com.pelradex.stubs.StubServer
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : NoteJob() {
    /**
     * Scrolls the node into view first, so rows further down the settings list can be reached.
     */
    private fun tap(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    /** Opens the menu showing [current] and picks [choice] in it. */
    private fun choose(current: String, choice: String) {
        tap(current)
        // Several nodes can show the choice's text; the last one is taken as the menu item.
        ui.onAllNodesWithText(choice).onLast().performClick()
    }
    private fun field(name: String, text: String) = ui.onNodeWithContentDescription(name).performScrollTo().performTextReplacement(text)
    /**
     * Searches the view tree depth-first and is true as soon as this view or any descendant has
     * keepScreenOn set.
     */
    private fun View.keepsScreenOn(): Boolean =
        keepScreenOn || this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsScreenOn() }

    /** Later tests expect the device's English. */
    @After fun english() { I18n.lang = "en" }

    @Test
    fun changesEverySettingAndKeepsThemAcrossARestart() {
        app.waitFor(ui) { app.c.home.value.loaded && app.c.me.value != null }
        ui.onNodeWithContentDescription("Settings").performClick()
        choose("System", "Dark")
        tap("Keep screen on")
        app.waitFor(ui) { shown("Screen stays on while the app is open") }
        // Keep-awake must reach the window's views, not only the settings state.
        assertTrue(ui.activity.window.decorView.keepsScreenOn())
        tap("Live text first")
        assertEquals(1, app.c.newNote.value.tab)
        choose("Korean", "Japanese")
        app.waitFor(ui) { app.c.me.value?.docLanguage == "ja" }
        // Lines are trimmed, blank lines dropped and repeats collapsed, so this input saves as
        // exactly two entries, as the wait below checks.
        field("Vocabulary", "  Kim Lee \n\nKim Lee\nBudget")
        tap("Save vocabulary")
        app.waitFor(ui) { app.c.me.value?.vocabulary == listOf("Kim Lee", "Budget") && shown("Vocabulary saved.") }
        tap("Recording processing consent")
        ui.onNodeWithText("Agree and upload").performClick()
        app.waitFor(ui) { shown("Agreed") }

        // the developer menu: another server (trimmed) resets the profile and reloads from it
        val other = StubServer(0, dev = true)
        // start returns the base URL that the wait below compares against settings.baseUrl.
        val otherBase = other.start()
        tap("Version")
        // The URL is entered with surrounding spaces and a trailing slash; baseUrl must end up
        // equal to the bare URL.
        field("Server URL", " $otherBase/ ")
        field("Chunk length (seconds)", "2")
        tap("Apply")
        app.waitFor(ui) { app.c.settings.baseUrl == otherBase && app.c.me.value?.vocabulary?.isEmpty() == true }
        // Although 2 was typed, chunkSeconds reads 5, so the applied value is not the raw entry.
        assertEquals(5, app.c.settings.chunkSeconds)
        choose("Device language", "한국어")
        app.waitFor(ui) { shown("설정") }

        // a restart reads the same settings back from settings.json
        val saved = app.c.settings
        assertEquals(listOf("dark", "ko", false, true, true), listOf(saved.theme, saved.language, saved.liveFirst, saved.keepAwake, saved.devMenu))
        // English is set first, so the Korean read after the restart can only come from the saved
        // settings.
        I18n.lang = "en"
        val restarted = AppController(app.c.platform)
        // Cancels the restarted controller's scope at once; the assertions read only what its
        // construction loaded.
        restarted.scope.cancel()
        assertEquals(saved, restarted.settings)
        assertEquals("ko", I18n.lang)
        other.stop()
    }
}
