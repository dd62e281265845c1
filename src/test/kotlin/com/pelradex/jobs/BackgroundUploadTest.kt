/*
 * Takes a signed-out user through importing a file, lets WorkManager's test driver run the unique
 * "upload" work, then signs up in the UI and runs the work again. The first pass must succeed on
 * its first attempt without uploading, so the recording stays local with no serverId. The second
 * pass sends the consent and the upload, after which the controller opens the new note. A last
 * step sets openAfterUpload to an id with no local copy and expects the newest remote note to
 * open.
 */
package com.pelradex.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelradex.AppRule
import com.pelradex.Host
import com.pelradex.Screen
import com.pelradex.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundUploadTest {
    private val app = AppRule(dev = false)
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(app).around(ui)

    private fun shown(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    private fun type(field: String, text: String) = ui.onNodeWithContentDescription(field).performScrollTo().performTextInput(text)
    /**
     * Reads every WorkInfo under the unique name "upload", blocking on the returned future.
     */
    private fun upload() = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("upload").get()

    /** Lets WorkManager run the pending upload work (the network is there) and waits for its end. */
    private fun runWorker(): WorkInfo {
        // A pending entry must exist before its constraints can be met. Finished entries from
        // earlier passes are skipped, so each call drives a new run.
        app.waitFor(ui) { upload().any { !it.state.isFinished } }
        val id = upload().first { !it.state.isFinished }.id
        // The test driver holds constrained work until its constraints are marked met, so this is
        // what starts the run.
        WorkManagerTestInitHelper.getTestDriver(app.app)!!.setAllConstraintsMet(id)
        app.waitFor(ui) { upload().first { it.id == id }.state.isFinished }
        return upload().first { it.id == id }
    }

    @Test
    fun signedOutImportWaitsForSignUpThenUploads() {
        app.waitFor(ui) { shown("Already have an account · Sign in") }
        tap("Already have an account · Sign in")
        tap("Just record without signing in")
        tap("Import")
        tap("Choose a file")
        app.waitFor(ui) { Host.answerPick(ui.activity, "Call.wav", wav(1_000)) }
        app.waitFor(ui) { app.c.local.value.isNotEmpty() }
        // Sign-in is needed: the worker ends without a retry and the recording stays here.
        assertEquals(WorkInfo.State.SUCCEEDED to 1, runWorker().let { it.state to it.runAttemptCount })
        assertEquals(null, app.c.local.value.single().serverId)

        ui.onNodeWithContentDescription("Settings").performClick()
        tap("Sign in")
        tap("Sign up")
        type("Email", "mina@example.com")
        type("Password (8+ characters)", "longpassword")
        tap("I agree to recording processing (required)")
        tap("Agree and sign up")
        app.waitFor(ui) { app.server.lastCode("mina@example.com") != null && shown("Verify") }
        type("6-digit code", app.server.lastCode("mina@example.com")!!)
        tap("Verify")
        // The consent given at sign-up goes first, then the upload; the note opens once it is made.
        runWorker()
        // Waits for the note to be open, the local copy gone and the detail loaded. consentNeeded
        // being false afterwards shows the sign-up consent was applied.
        app.waitFor(ui) { app.c.screen.value is Screen.Detail && app.c.local.value.isEmpty() && app.c.detail.value.recording != null }
        assertEquals("Call" to false, app.c.detail.value.recording?.title to app.c.consentNeeded.value)

        // A later watch whose upload the worker finished (its local copy gone) opens the newest note, not "Call".
        val newest = app.seedNote("Newest", startedAt = "2030-01-01T00:00:00Z")
        // back() leaves the Call note first, so reaching Detail(newest) can only come from this
        // sync.
        ui.activityRule.scenario.onActivity { app.c.back(); app.c.openAfterUpload = "c-gone"; app.c.sync() }
        app.waitFor(ui) { app.c.screen.value == Screen.Detail(newest) }
    }
}
