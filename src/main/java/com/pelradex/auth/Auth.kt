/*
 * Keeps the app's sign-in session and hands out access tokens for API requests. The auth config
 * comes first from a cache and then from fetchConfig, and stateOf combines it with the session
 * held in SecureStore to produce the AuthState published through state. token, renew and
 * rejectedAgain read that session. Any refresh or expiry runs under one mutex through
 * refreshLocked, which saves the new session before returning. Only save, expire and signOut
 * change the session, and each one republishes the state.
 */
package com.pelradex.auth

import com.pelradex.tr
import com.pelradex.api.ApiException
import com.pelradex.api.SERVER_UNREACHABLE
import com.pelradex.api.TokenSource
import com.pelradex.api.loginRequired
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Single owner of the sign-in state and the Cognito tokens; acts as the [TokenSource] for API calls.
 * Token refreshes are serialized through one mutex.
 */
@OptIn(ExperimentalTime::class)
class Auth(
    private val http: HttpClient,
    private val secure: SecureStore,
    private val fetchConfig: suspend () -> AuthConfig,
    private val loadCache: () -> AuthConfig?,
    private val saveCache: (AuthConfig) -> Unit,
    private val devToken: () -> String,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    // The server's own Cognito endpoint is used when its config names one; otherwise the regional one.
    private val cognitoFor: (AuthConfig) -> CognitoClient = { cfg ->
        cfg.cognitoEndpoint?.let { CognitoClient(http, cfg.clientId!!, cfg.region.orEmpty(), it) }
            ?: CognitoClient(http, cfg.clientId!!, cfg.region!!)
    }
) : TokenSource {

    // ignoreUnknownKeys lets a stored Session JSON with extra fields still decode, so readSession
    // does not drop it.
    private val json = Json { ignoreUnknownKeys = true }
    // Held around every refresh, expiry, sign-in and sign-out. Kotlin's Mutex is not reentrant, so
    // code that already holds it (refreshLocked, expire) must never lock it again.
    private val mutex = Mutex()

    // Far in the past, so the first cooldown check passes without overflowing.
    private var lastFetchFailMs = Long.MIN_VALUE / 2

    /** The server's auth config — starts from the cache, null until one is cached or fetched. */
    var config: AuthConfig? = loadCache()
        // Only reloadConfig and serverChanged replace the config.
        private set

    // Read once at construction. A stored value that fails to decode counts as no session.
    private var session: Session? = readSession()

    // Declared after config and session, so the first state already reflects the cached values
    // before any fetch.
    private val _state = MutableStateFlow(stateOf(config, session))
    val state: StateFlow<AuthState> = _state

    /** True while the state is LoggedOut. */
    val needsLogin get() = _state.value is AuthState.LoggedOut

    /** E-mail of the signed-in account, or of the last known one. */
    val email get() = (_state.value as? AuthState.LoggedIn)?.email ?: session?.email ?: secure.get(KEY_EMAIL)

    private fun readSession(): Session? =
        secure.get(KEY_SESSION)?.let { runCatching { json.decodeFromString<Session>(it) }.getOrNull() }

    // A session only counts as logged in when it belongs to the configured client id
    private fun stateOf(cfg: AuthConfig?, s: Session?, expired: Boolean = false): AuthState = when {
        // With no config nothing can be decided, for example on a first launch with no cache
        // before reloadConfig succeeds.
        cfg == null -> AuthState.Unknown
        !cfg.isCognito -> AuthState.Dev
        // A session saved for client id A under a config with client id B falls through to
        // LoggedOut, with that session's e-mail kept as a hint.
        s != null && s.clientId == cfg.clientId -> AuthState.LoggedIn(s.email)
        else -> AuthState.LoggedOut(s?.email ?: secure.get(KEY_EMAIL), expired)
    }

    // expired defaults to false, so only expire reports LoggedOut as expired.
    private fun publish(expired: Boolean = false) {
        _state.value = stateOf(config, session, expired)
    }

    /** Re‑reads the auth config; on failure records the time and returns false. */
    suspend fun reloadConfig(): Boolean {
        // Cancellation is rethrown so it is not swallowed as a failed fetch. Any other exception
        // becomes null.
        val fresh = try { fetchConfig() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        // This timestamp drives the cooldown in knownConfig.
        if (fresh == null) { lastFetchFailMs = now(); return false }
        config = fresh
        // A failed cache write is ignored, and the fresh config is still used.
        runCatching { saveCache(fresh) } // start "warm" on the next launch
        publish()
        return true
    }

    /** Server was switched: reload the cached config and fetch a fresh one. The session is kept and
     *  is matched against the new config's client id. */
    suspend fun serverChanged() {
        // The cached config for the new server may be null, which makes the state Unknown until
        // the fetch succeeds.
        config = loadCache()
        // Resets the cooldown so knownConfig can fetch right away, even if the old server just
        // failed.
        lastFetchFailMs = Long.MIN_VALUE / 2
        publish()
        reloadConfig()
    }

    /** config for a token decision: if we have nothing at all — fetch (5s cooldown after a failure);
     *  throws ApiException when still unknown. */
    private suspend fun knownConfig(): AuthConfig {
        config?.let { return it }
        // Example: a failure at 10_000 ms blocks fetches here until now() passes 15_000. Within
        // that window, callers get server_unreachable immediately.
        if (now() - lastFetchFailMs > 5_000) reloadConfig()
        return config ?: throw ApiException(
            0, SERVER_UNREACHABLE,
            tr("서버에 연결하지 못했습니다. 녹음은 계속할 수 있고, 연결되면 이어서 올립니다.",
               "Couldn't reach the server. You can keep recording; uploads resume when connected.")
        )
    }

    /** Current session that belongs to the configured client id. */
    private fun usable(cfg: AuthConfig): Session? = session?.takeIf { it.clientId == cfg.clientId }

    /** Access token for a request. Proactively renews if the token is within 5 min of expiry. */
    override suspend fun token(): String {
        val cfg = knownConfig()
        if (!cfg.isCognito) return devToken()
        val s = usable(cfg) ?: throw loginRequired()
        // Fast path without the mutex. For example, an expiry 600_000 ms away is more than
        // 300_000, so the current token is returned directly.
        if (s.expiresAtMs - now() > REFRESH_BEFORE_MS) return s.accessToken
        return mutex.withLock {
            val cur = usable(cfg) ?: throw loginRequired() // state could have changed while we waited in the mutex
            if (cur.expiresAtMs - now() > REFRESH_BEFORE_MS) cur.accessToken // someone refreshed in parallel
            else try {
                refreshLocked(cfg, cur).accessToken
            } catch (e: CognitoException) {
                // refreshLocked has already expired the session before rethrowing this type.
                if (e.type == "NotAuthorizedException") throw loginRequired() // session died on the server
                // other failure: if the token itself is still valid — use it
                if (cur.expiresAtMs <= now()) throw ApiException(
                    0, "refresh_failed", e.message ?: tr("로그인을 새로 받지 못했습니다.", "Couldn't refresh your sign-in.")
                )
                // Example: a network failure 2 min before expiry still leaves 120_000 ms, so the
                // old token is returned.
                cur.accessToken
            }
        }
    }

    /** Renew after a rejected request. Skips the refresh if someone already got a new token in parallel. */
    override suspend fun renew(rejected: String?): Boolean {
        // Uses the config as it is, without fetching, so with no config nothing is renewed.
        val cfg = config ?: return false
        if (!cfg.isCognito) return false
        return mutex.withLock {
            val cur = usable(cfg) ?: return@withLock false
            // The rejected token is no longer the current one, and the current one is fresh, so
            // the caller can simply retry without a refresh.
            if (cur.accessToken != rejected && cur.expiresAtMs - now() > REFRESH_BEFORE_MS) return@withLock true
            // Any CognitoException yields false. A NotAuthorizedException has already expired the
            // session inside refreshLocked.
            try { refreshLocked(cfg, cur); true } catch (_: CognitoException) { false }
        }
    }

    /** The server rejected the NEW token too — treat the session as expired. */
    override suspend fun rejectedAgain() {
        val cfg = config ?: return
        if (!cfg.isCognito) return
        // Runs under the mutex so expiry cannot interleave with a refresh that is saving a new
        // session.
        mutex.withLock { expire() }
    }

    /** MUST be called holding the mutex. Exchanges the refresh token and persists the new session
     *  right after a successful exchange. */
    private suspend fun refreshLocked(cfg: AuthConfig, cur: Session): Session {
        val t = try {
            cognitoFor(cfg).refresh(cur.refreshToken)
        } catch (e: CognitoException) {
            if (e.type == "NotAuthorizedException") expire()
            throw e
        }
        val next = cur.copy(
            accessToken = t.accessToken,
            idToken = t.idToken ?: cur.idToken,
            refreshToken = t.refreshToken ?: cur.refreshToken, // refresh‑token may not rotate — then the same one is valid
            expiresAtMs = now() + t.expiresInSeconds * 1000L
        )
        // Saved before returning, so a waiter that takes the mutex next sees the new token and
        // skips a second refresh.
        save(next)
        return next
    }

    private fun expire() {
        // Keeps the e-mail as a login hint for email and stateOf after the session is gone.
        session?.let { secure.put(KEY_EMAIL, it.email) }
        session = null
        secure.remove(KEY_SESSION)
        publish(expired = true)
    }

    // Sets memory first, then persists, then publishes, so observers of state see a session that
    // is already stored.
    private fun save(s: Session) {
        session = s
        secure.put(KEY_SESSION, json.encodeToString(s))
        secure.put(KEY_EMAIL, s.email)
        publish()
    }

    /** Config plus Cognito client for the account calls; failures surface as CognitoException
     *  with a user‑facing message. */
    private suspend fun cognito(): Pair<AuthConfig, CognitoClient> {
        // Any ApiException from knownConfig becomes a Network CognitoException, so account screens
        // handle a single error type.
        val cfg = try { knownConfig() } catch (_: ApiException) {
            throw CognitoException("Network", tr("서버에 연결하지 못했습니다. 연결을 확인하고 다시 시도해 주세요.", "Couldn't reach the server. Check your connection and try again."))
        }
        if (!cfg.isCognito) throw CognitoException("NoLogin", tr("이 서버는 로그인이 필요하지 않습니다.", "This server doesn't require sign-in."))
        return cfg to cognitoFor(cfg)
    }

    suspend fun signIn(email: String, password: String) {
        val (cfg, c) = cognito()
        val t = c.signIn(email, password)
        // token() renews only through the refresh token, so a sign-in response without one is
        // rejected as BadResponse.
        val refresh = t.refreshToken
            ?: throw CognitoException("BadResponse", tr("잠시 뒤 다시 시도해 주세요.", "Please try again in a moment."))
        // The network call runs outside the lock. Only the save is serialized with refreshes.
        mutex.withLock {
            // Storing the config's client id ties the session to this client, as stateOf and
            // usable require.
            save(Session(email, cfg.clientId!!, t.accessToken, refresh, now() + t.expiresInSeconds * 1000L, t.idToken))
        }
    }

    // Each account call resolves the config through cognito and builds a new client.
    suspend fun signUp(email: String, password: String): SignUpResult = cognito().second.signUp(email, password)
    suspend fun confirmSignUp(email: String, code: String) = cognito().second.confirmSignUp(email, code)
    suspend fun resendCode(email: String) = cognito().second.resendCode(email)
    suspend fun forgotPassword(email: String) = cognito().second.forgotPassword(email)
    suspend fun confirmForgotPassword(email: String, code: String, newPassword: String) =
        cognito().second.confirmForgotPassword(email, code, newPassword)

    suspend fun signOut() {
        // The session is cleared locally under the mutex before the revoke, so sign-out takes
        // effect even when the server is unreachable.
        val s = mutex.withLock {
            val cur = session
            session = null
            secure.remove(KEY_SESSION)
            cur?.let { secure.put(KEY_EMAIL, it.email) } // keep the e-mail as a login hint
            // publish runs without expired, so this reports a plain LoggedOut.
            publish()
            cur
        }
        val cfg = config
        if (s != null && cfg != null && cfg.isCognito) {
            // The revoke runs outside the lock, and any failure is ignored.
            runCatching { cognitoFor(cfg).revoke(s.refreshToken) }
        }
    }

    companion object {
        /**
         * Keys in SecureStore for the serialized session and the remembered e-mail.
         */
        const val KEY_SESSION = "session"
        const val KEY_EMAIL = "email"
        // renew when 5 min remain.
        const val REFRESH_BEFORE_MS = 300_000L
    }
}
