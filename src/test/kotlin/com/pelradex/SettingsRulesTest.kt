/*
 * Runs the controller's settings actions in one sequence after the profile loads, and ends with
 * document-language changes made while the server is stopped.
 */
package com.pelradex

import com.pelradex.app.AndroidPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What [AppController]'s settings actions clamp, clean and skip. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @get:Rule val app = AppRule()

    private val c by lazy { NotesApp.controller { AndroidPlatform.get(app.app) } }

    /**
     * Polls every 20 ms and fails through check after 20 seconds, since these states settle
     * asynchronously.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Test
    fun settingsAreClampedCleanedAndSkippedWhenUnchanged() {
        until { c.me.value != null }
        // Asking for 1000 seconds reads back 600, the cap.
        c.updateSettings(app.base, 1000)
        assertEquals(600, c.settings.chunkSeconds)
        c.setLanguage("fr")
        assertEquals("system", c.settings.language)
        c.setNewNoteTab(2)
        c.setLiveFirst(false)
        assertEquals(2, c.newNote.value.tab)
        c.showDevMenu()
        assertEquals("Developer settings shown", c.toast.value)
        c.toast.value = null
        // With the toast cleared, a second call shows nothing new.
        c.showDevMenu()
        assertNull(c.toast.value)

        // terms are cut to 40 characters before duplicates go, and at most 300 are kept
        val many = (1..400).joinToString("\n") { "t$it" }
        // The lines are a, 45 x's, 41 x's, an empty line, then t1 to t400. Both x lines become the
        // same 40 x's and only one is kept, and the empty line is dropped. So a, the x's and t1 to
        // t298 fill the 300.
        c.saveVocabulary("a\n${"x".repeat(45)}\n${"x".repeat(41)}\n\n$many")
        until { c.me.value!!.vocabulary.isNotEmpty() }
        assertEquals(listOf("a", "x".repeat(40)) + (1..298).map { "t$it" }, c.me.value!!.vocabulary)

        // an unchanged document language sends nothing; a changed one that fails says so
        app.server.stop()
        var done = false
        c.setDocLanguage("ko") { done = true }
        until { done }
        assertNull(c.message.value)
        c.setDocLanguage("en")
        until { c.message.value != null }
        assertEquals("Couldn't change the document language. Check your connection.", c.message.value)
    }
}
