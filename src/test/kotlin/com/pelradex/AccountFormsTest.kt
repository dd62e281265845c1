package com.pelradex

import com.pelradex.app.AndroidPlatform
import com.pelradex.auth.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in forms' rules in [AppController] (RunAuthAction, CognitoClient's messages) against the stand-in's Cognito. */
@RunWith(RobolectricTestRunner::class)
class AccountFormsTest {
    @get:Rule val app = AppRule(dev = false)

    private val c by lazy { NotesApp.controller { AndroidPlatform.get(app.app) } }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "still ${c.authUi.value}" }; Thread.sleep(20) }
    }

    /** Runs a form action and returns the error it left (null when none). */
    private fun error(action: () -> Unit): String? {
        action()
        until { !c.authUi.value.busy }
        return c.authUi.value.error
    }

    @Test
    fun eachFormFailureShowsItsOwnMessage() {
        until { c.screen.value == Screen.Login }
        assertEquals(AuthStep.SignUp, c.authUi.value.step)
        assertEquals("Password must be at least 8 characters.", error { c.signUp(EMAIL, "short", true) })
        assertEquals("You need to agree to recording processing to sign up.", error { c.signUp(EMAIL, "password1", false) })
        assertEquals("Enter your email.", error { c.signUp(" ", "password1", true) })
        assertEquals("That email doesn't look right.", error { c.signUp("ana@example", "password1", true) })
        assertEquals(null, error { c.signUp(" Ana@Example.com", "password1", true) })
        assertEquals(AuthUi(AuthStep.Confirm, EMAIL, info = "We sent a 6-digit code to a***@e***."), c.authUi.value)
        assertEquals("This email is already signed up. Please sign in.", error { c.signUp(EMAIL, "password1", true) })

        c.authGo(AuthStep.SignIn)
        assertEquals("Enter your password.", error { c.signIn(EMAIL, "") })
        assertEquals("Incorrect email or password.", error { c.signIn("bob@example.com", "password1") })
        assertEquals("Incorrect email or password.", error { c.signIn(EMAIL, "password2") })
        // not confirmed yet: to the confirm step, with a new code mailed
        val mailed = app.server.lastCode(EMAIL)!!
        assertEquals(null, error { c.signIn(EMAIL, "password1") })
        assertEquals(AuthStep.Confirm, c.authUi.value.step)
        val code = app.server.lastCode(EMAIL)!!
        assertNotEquals(mailed, code)
        assertEquals("Enter the 6-digit code.", error { c.confirmSignUp("12345") })
        assertEquals("Incorrect code. Please check and try again.", error { c.confirmSignUp(if (code == "111111") "222222" else "111111") })
        // the code confirms and signs in with the password typed before
        assertEquals(null, error { c.confirmSignUp(code) })
        assertEquals(AuthState.LoggedIn(EMAIL), c.account.value)
        assertEquals(Screen.Home, c.screen.value)

        c.signOut()
        until { c.screen.value == Screen.Login }
        assertEquals(AuthUi(AuthStep.SignIn, EMAIL), c.authUi.value)
        assertEquals("No account with this email.", error { c.forgotPassword("bob@example.com") })
        assertEquals(null, error { c.forgotPassword(EMAIL) })
        assertEquals(AuthStep.ResetPassword, c.authUi.value.step)
        assertEquals("Password must be at least 8 characters.", error { c.resetPassword(app.server.lastCode(EMAIL)!!, "short") })
    }

    private companion object {
        const val EMAIL = "ana@example.com"
    }
}
