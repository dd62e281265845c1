/*
 * Holds the app's navigation, recording and sign-in state as state flows for the UI to observe,
 * and drives email sign-in, sign-up and code confirmation. Each auth entry point checks its own
 * input first, then hands off to authAction, which normalizes the email, sets busy and runs the
 * remote call on the main scope. Failures land in authUi.error, while successes either call
 * afterLogin or move authUi to the next AuthStep. The typed password is kept in authPassword so a
 * later code confirmation can sign in without asking again.
 */
package com.pelradex

import com.pelradex.auth.Auth
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppController(val settingsStore: SettingsStore) {

    private val scope = MainScope()

    /** 이메일 인증. */
    internal val auth = Auth(BuildConfig.COGNITO_REGION, BuildConfig.USER_POOL_ID, BuildConfig.USER_POOL_CLIENT_ID)

    // ── 화면 내비게이션 ───────────────────────────────────────────────
    val screen = MutableStateFlow<Screen>(Screen.Home)
    private val backStack = ArrayDeque<Screen>()

    /** 진행 중인 녹음 — 없으면 null. */
    private val recording = MutableStateFlow<RecordingUi?>(null)

    // ── 인증 상태 ─────────────────────────────────────────────────────
    val authUi = MutableStateFlow(AuthUi())
    private var authPassword: String? = null
    /**
     * Set once and never reset here, so the automatic login prompt opens at most once per
     * controller.
     */
    private var loginPrompted = false

    /** 홈에서 로그인이 필요하면 로그인 화면을 한 번만 연다. */
    private fun promptLoginIfNeeded() {
        if (loginPrompted || !auth.needsLogin) return
        // Prompts only from a bare Home screen with no back history and no active recording, so it
        // never interrupts another screen.
        if (screen.value != Screen.Home || backStack.isNotEmpty() || recording.value != null) return
        loginPrompted = true
        // No stored email leads to the SignUp step; a stored email leads to SignIn.
        openLogin(if (auth.email.isNullOrBlank()) AuthStep.SignUp else AuthStep.SignIn)
    }

    fun openLogin(step: AuthStep = AuthStep.SignIn) {
        authPassword = null
        // Auth's stored email wins; if it is null, the email already typed into the form is kept.
        authUi.value = AuthUi(step = step, email = auth.email ?: authUi.value.email)
        go(Screen.Login)
    }

    fun authGo(step: AuthStep) {
        authUi.update { it.copy(step = step, error = null, info = null, busy = false) }
    }

    /** 로그인을 건너뛰고 홈(녹음 중이면 녹음 화면)으로. */
    fun skipLogin() {
        authPassword = null
        finishAuthScreen()
    }

    private fun finishAuthScreen() {
        backStack.clear()
        // Clearing the back stack means back navigation cannot return to the login screen.
        screen.value = if (recording.value != null) Screen.Recording else Screen.Home
    }

    private fun checkEmail(email: String): String? = when {
        email.isEmpty() -> tr("이메일을 넣어 주세요.", "Enter your email.")
        !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email) ->
            tr("이메일 형식이 맞지 않습니다.", "That email doesn't look right.")
        else -> null
    }

    private fun authAction(email: String, block: suspend (String) -> Unit) {
        // Taps are ignored while an earlier call is still running.
        if (authUi.value.busy) return
        val e = email.trim().lowercase()
        checkEmail(e)?.let { msg ->
            authUi.update { it.copy(error = msg, email = e, info = null) }
            return
        }
        authUi.update { it.copy(busy = true, error = null, email = e, info = null) }
        scope.launch {
            // busy clears only after the whole block returns, including afterLogin, and any
            // Throwable becomes a message through authMessage.
            try { block(e); authUi.update { it.copy(busy = false) } }
            catch (t: Throwable) { authUi.update { it.copy(busy = false, error = authMessage(t)) } }
        }
    }

    fun signIn(email: String, password: String) {
        if (password.isEmpty()) {
            authUi.update { it.copy(error = tr("비밀번호를 넣어 주세요.", "Enter your password.")) }
            return
        }
        // Kept so confirmSignUp can finish signing in without the password being typed again.
        authPassword = password
        authAction(email) { e -> auth.signIn(e, password); afterLogin() }
    }

    fun signUp(email: String, password: String, agreed: Boolean) {
        // The email is only checked later in authAction, so a short password is reported before a
        // bad email.
        if (password.length < 8) {
            authUi.update { it.copy(error = tr("비밀번호는 8자 이상이어야 합니다.", "Password must be at least 8 characters."), email = email.trim()) }
            return
        }
        if (!agreed) {
            authUi.update { it.copy(error = tr("녹음 처리에 동의해야 가입할 수 있습니다.", "You need to agree to recording processing to sign up."), email = email.trim()) }
            return
        }
        authPassword = password
        authAction(email) { e ->
            val out = auth.signUp(e, password)
            changeSettings { it.copy(email = e) }
            // An unconfirmed sign-up moves to the Confirm step, naming the code's destination or
            // falling back to the typed email.
            if (!out.userConfirmed) {
                authUi.update {
                    it.copy(step = AuthStep.Confirm,
                        info = tr("${out.destination ?: e}(으)로 6자리 코드를 보냈습니다.",
                            "We sent a 6-digit code to ${out.destination ?: e}."))
                }
            } else {
                auth.signIn(e, password); afterLogin()   // 가입이 바로 확인됨 — 바로 로그인
            }
        }
    }

    fun confirmSignUp(code: String) {
        // Non-digits are dropped, so "123 456" counts as six digits.
        val c = code.filter { it.isDigit() }
        if (c.length != 6) {
            authUi.update { it.copy(error = tr("6자리 코드를 넣어 주세요.", "Enter the 6-digit code.")) }
            return
        }
        authAction(authUi.value.email) { e ->
            auth.confirmSignUp(e, c)
            val pw = authPassword
            // With no password in memory, for example after openLogin cleared it, the user is sent
            // to sign in by hand.
            if (pw == null) {
                authUi.update {
                    it.copy(step = AuthStep.SignIn,
                        info = tr("가입이 끝났습니다. 로그인해 주세요.", "You're signed up. Please sign in."))
                }
            } else { auth.signIn(e, pw); afterLogin() }
        }
    }

    fun resendCode() {
        authAction(authUi.value.email) { e ->
            auth.resendCode(e)
            authUi.update {
                it.copy(info = tr("코드를 다시 보냈습니다. 이메일을 확인해 주세요.",
                    "Code sent again. Check your email."))
            }
        }
    }
}
