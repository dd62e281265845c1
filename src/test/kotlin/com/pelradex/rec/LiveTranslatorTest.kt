package com.pelradex.rec

import com.pelradex.api.ApiException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class LiveTranslatorTest {
    private fun p(id: String, text: String) = LiveParagraph(id, 0, 1000, text)
    /** Runs the translator (a background loop) through a virtual second. */
    private fun TestScope.settle() { advanceTimeBy(1_000); runCurrent() }

    @Test
    fun retriesAFailureOnceThenFailsAndStopsOnConsentOrSignIn() = runTest {
        val calls = mutableListOf<String>()
        // "flaky" fails once, "broken" always, "no consent" stops everything the first time
        var flakyFailed = false
        var consentAsked = false
        val stops = mutableListOf<Throwable>()
        val t = LiveTranslator(backgroundScope, { text, target, _ ->
            calls += text
            when {
                text == "flaky" && !flakyFailed -> { flakyFailed = true; error("timeout") }
                text == "broken" -> error("bad gateway")
                text == "no consent" && !consentAsked -> { consentAsked = true; throw ApiException(403, "consent_required", "consent") }
                else -> "$target:$text"
            }
        }, onStatus = { stops += it }, retryDelayMs = 100)

        t.begin("en")
        t.update(listOf(p("a", "flaky"), p("b", "broken")))
        settle()
        assertEquals(LiveTranslation("flaky", TranslationState.Done, "en:flaky"), t.state.value.items["a"])
        assertEquals(LiveTranslation("broken", TranslationState.Failed), t.state.value.items["b"])
        assertEquals(listOf("flaky", "broken", "flaky", "broken"), calls)

        // an unchanged failed paragraph is not asked again; a consent failure stops, keeping what was done
        t.update(listOf(p("a", "flaky"), p("b", "broken"), p("c", "no consent")))
        settle()
        assertTrue(t.state.value.stopped)
        assertEquals(1, stops.size)
        assertEquals(setOf("a", "b"), t.state.value.items.keys)
        t.update(listOf(p("a", "flaky"), p("b", "broken"), p("c", "no consent"), p("d", "later")))
        settle()
        assertEquals(5, calls.size)

        // picking a language again resumes (only the last few paragraphs), and off clears
        t.setTarget("ja")
        settle()
        assertEquals(false, t.state.value.stopped)
        assertEquals(listOf("b", "c", "d"), t.state.value.items.keys.toList())
        assertEquals("ja:later", t.state.value.items["d"]?.text)
        t.clear()
        settle()
        assertEquals(TranslateUi(), t.state.value)
    }
}
