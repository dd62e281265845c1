package com.pelradex.auth

import com.pelradex.api.ApiException
import com.pelradex.api.NotesApi
import com.pelradex.api.createHttpClient
import com.pelradex.api.needsLogin
import com.pelradex.stubs.StubServer
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [Auth] with the app's [CognitoClient] against the stand-in's Cognito (access tokens live 600 s). */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = StubServer(0)
    private val http = createHttpClient()
    private val secure = MemorySecureStore()
    private var base = ""
    /** Moves the app's clock ahead of the server's. */
    private var ahead = 0L

    private fun auth(cached: AuthConfig? = null) = Auth(
        http, secure, fetchConfig = { NotesApi(http, { base }, token = { "" }).authConfig() },
        loadCache = { cached }, saveCache = {}, devToken = { "dev:device" },
        now = { System.currentTimeMillis() + ahead },
    )

    private suspend fun signedIn(): Auth = auth().also {
        it.reloadConfig()
        it.signUp(EMAIL, "password1")
        it.confirmSignUp(EMAIL, server.lastCode(EMAIL)!!)
        it.signIn(EMAIL, "password1")
    }

    private fun session() = secure.get(Auth.KEY_SESSION)?.let { Json.decodeFromString(Session.serializer(), it) }

    @Before fun up() { base = server.start() }
    @After fun down() { server.stop() }

    @Test
    fun stateFollowsTheConfigAndTheStoredSession() = runBlocking {
        val a = auth()
        assertEquals(AuthState.Unknown, a.state.value)
        a.reloadConfig()
        assertEquals(AuthState.LoggedOut(null), a.state.value)
        a.signUp(EMAIL, "password1")
        a.confirmSignUp(EMAIL, server.lastCode(EMAIL)!!)
        a.signIn(EMAIL, "password1")
        assertEquals(AuthState.LoggedIn(EMAIL), a.state.value)
        val cfg = a.config!!
        // the next start reads the session back, but only for the client id it was made for
        assertEquals(AuthState.LoggedIn(EMAIL), auth(cfg).state.value)
        assertEquals(AuthState.LoggedOut(EMAIL), auth(cfg.copy(android = "other-client")).state.value)
        assertEquals(AuthState.Dev, auth(AuthConfig("dev")).state.value)
        assertEquals("dev:device", auth(AuthConfig("dev")).token())

        // sign-out keeps the e-mail as a hint and revokes the refresh token on the server
        val refresh = session()!!.refreshToken
        a.signOut()
        assertEquals(AuthState.LoggedOut(EMAIL, expired = false), a.state.value)
        assertEquals(EMAIL, a.email)
        val revoked = runCatching { CognitoClient(http, cfg.clientId!!, "", cfg.cognitoEndpoint!!).refresh(refresh) }
        assertEquals("NotAuthorizedException", (revoked.exceptionOrNull() as CognitoException).type)
        assertTrue((runCatching { a.token() }.exceptionOrNull() as ApiException).needsLogin)
    }

    @Test
    fun tokensAreRefreshedOnceNearExpiryAndARefusedRefreshSignsOut() = runBlocking {
        val a = signedIn()
        val api = NotesApi(http, { base }, a)
        val first = a.token()
        assertEquals(first, a.token())
        // under 5 minutes left: parallel calls share one GetTokensFromRefreshToken
        ahead = 301_000
        val both = listOf(async { a.token() }, async { a.token() }).map { it.await() }
        assertNotEquals(first, both[0])
        assertEquals(both[0], both[1])
        assertEquals(both[0], session()!!.accessToken)
        api.me()
        // a token the server no longer takes is renewed once and the call retried
        server.expireAccessTokens()
        api.me()
        assertNotEquals(both[0], a.token())
        // a rejection of a token already replaced needs no refresh
        val current = a.token()
        assertTrue(a.renew("older-token"))
        assertEquals(current, a.token())

        // the server ends the session: the refused refresh signs out as expired
        server.revokeSessions(EMAIL)
        assertTrue((runCatching { api.me() }.exceptionOrNull() as ApiException).needsLogin)
        assertEquals(AuthState.LoggedOut(EMAIL, expired = true), a.state.value)
        assertNull(session())
        assertEquals(EMAIL, a.email)

        // a refresh that can't reach the server keeps a token that is still valid, and only that
        a.signIn(EMAIL, "password1")
        val token = a.token()
        server.stop()
        ahead += 301_000
        assertEquals(token, a.token())
        ahead += 300_000
        assertEquals("refresh_failed", (runCatching { a.token() }.exceptionOrNull() as ApiException).code)
        assertEquals(AuthState.LoggedIn(EMAIL), a.state.value)
    }

    private companion object {
        const val EMAIL = "ana@example.com"
    }
}
