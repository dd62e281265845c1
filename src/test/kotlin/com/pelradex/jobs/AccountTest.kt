package com.pelradex.jobs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelradex.AuthStep
import com.pelradex.Screen
import com.pelradex.auth.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : NoteJob(dev = false) {
    private fun type(field: String, text: String) = ui.onNodeWithContentDescription(field).performScrollTo().performTextInput(text)
    private fun tap(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    private fun wait(done: () -> Boolean) = app.waitFor(ui, done = done)
    private fun step(s: AuthStep) = wait { app.c.screen.value == Screen.Login && app.c.authUi.value.step == s }

    @Test
    fun signsUpSkipsSignsOutResetsPasswordAndLosesAnExpiredSession() {
        val email = "ana@example.com"
        // first start without a session: sign up
        step(AuthStep.SignUp)
        type("Email", email)
        type("Password (8+ characters)", "first-pass")
        tap("I agree to recording processing (required)")
        tap("Agree and sign up")
        step(AuthStep.Confirm)
        assertEquals(true, shown("We sent a 6-digit code to a***@e***"))
        val first = app.server.lastCode(email)
        tap("Resend code")
        wait { shown("Code sent again") }
        assertNotEquals(first, app.server.lastCode(email))
        type("6-digit code", app.server.lastCode(email)!!)
        tap("Verify")
        wait { shown("Signed in.") }
        // the consent ticked at sign-up reaches the server once signed in
        wait { app.c.screen.value == Screen.Home && app.c.me.value?.consent?.processing == true }
        assertEquals(null, app.c.settings.signupConsentEmail)

        // sign out from Settings
        ui.onNodeWithContentDescription("Settings").performClick()
        tap("Sign out")
        step(AuthStep.SignIn)
        assertEquals(AuthState.LoggedOut(email), app.c.account.value)
        // an emptied email field stays empty: the form's own check answers
        ui.onNodeWithContentDescription("Email").performScrollTo().performTextClearance()
        type("Password", "wrong-pass")
        tap("Sign in")
        wait { shown("Enter your email.") }

        // skip: Home, and recording still works (kept on the device)
        tap("Just record without signing in")
        wait { app.c.screen.value == Screen.Home }
        tap("Record")
        tap("Start recording")
        wait { app.c.screen.value == Screen.Recording && app.c.recording.value!!.level > 0f }
        ui.onNodeWithContentDescription("Stop").performClick()
        wait { app.c.recording.value == null && app.c.local.value.singleOrNull()?.chunks?.size == 1 }

        // forgot password → reset → signed in
        ui.onNodeWithContentDescription("Settings").performClick()
        tap("Sign in")
        step(AuthStep.SignIn)
        tap("Forgot password?")
        tap("Get code")
        step(AuthStep.ResetPassword)
        type("6-digit code", app.server.lastCode(email)!!)
        type("New password (8+ characters)", "second-pass")
        tap("Change password and sign in")
        // off the Login screen (the recording made while signed out may already have opened as a note)
        wait { app.c.account.value == AuthState.LoggedIn(email) && app.c.screen.value != Screen.Login }

        // the server ends the session: the refresh it refuses signs the user out as expired
        ui.activityRule.scenario.onActivity { if (app.c.screen.value is Screen.Detail) app.c.back() }
        wait { app.c.screen.value == Screen.Home }
        app.server.revokeSessions(email)
        app.pullDown(ui)
        wait { app.c.account.value == AuthState.LoggedOut(email, expired = true) }
    }
}
