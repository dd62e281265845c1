/*
 * Extension helpers on AppController change the document language and load the profile, while flow
 * collectors react to live recording updates. LiveUiCollector requests a summary for each long,
 * unsummarized paragraph, and ParagraphsCollector passes paragraph lists to the translator. Both
 * do nothing while recording.value is null.
 */
package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.Evidence
import com.pelradex.api.FolderInfo
import com.pelradex.api.Me
import com.pelradex.api.NotesApi
import com.pelradex.api.Recording
import com.pelradex.api.Todo
import com.pelradex.api.createHttpClient
import com.pelradex.api.needsLogin
import com.pelradex.api.notesJson
import com.pelradex.auth.Auth
import com.pelradex.auth.AuthConfig
import com.pelradex.auth.AuthState
import com.pelradex.media.AudioPlayer
import com.pelradex.media.createAudioPlayer
import com.pelradex.note.DocText
import com.pelradex.note.NoteTime
import com.pelradex.note.TopicRules
import com.pelradex.note.TopicStore
import com.pelradex.rec.AUDIO_FILE_MAX_BYTES
import com.pelradex.rec.ChunkRecorder
import com.pelradex.rec.LIVE_SUMMARY_MIN_CHARS
import com.pelradex.rec.LiveParagraph
import com.pelradex.rec.LiveTranscriber
import com.pelradex.rec.LiveTranslator
import com.pelradex.rec.LiveUi
import com.pelradex.rec.LocalChunk
import com.pelradex.rec.LocalMark
import com.pelradex.rec.LocalRecording
import com.pelradex.rec.Platform
import com.pelradex.rec.RecordingStore
import com.pelradex.rec.SummaryState
import com.pelradex.rec.SyncOutcome
import com.pelradex.rec.TranslateUi
import com.pelradex.rec.UploadEngine

import io.ktor.client.HttpClient

import kotlin.collections.ArrayDeque
import kotlin.math.min
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

private suspend fun AppController.setDocLanguageAction(code: String, then: (() -> Unit)?) {
    // The request is skipped when the code already matches the profile's language, with a missing
    // profile or language counting as "ko"; the then callback still runs.
    if (code == (me.value?.docLanguage ?: "ko")) {
        then?.invoke()
        return
    }
    runCatching { api.setDocLanguage(code) }
        .onSuccess {
            me.value = it
            then?.invoke()
        }
        .onFailure {
            // On failure, me is not changed and then is not called. The message shown is the
            // ApiException's own, or a fallback in both languages for any other error.
            message.value =
                (it as? ApiException)?.message
                    ?: tr(
                        "문서 언어를 바꾸지 못했습니다. 연결을 확인해 주세요.",
                        "Couldn't change the document language. Check your connection.",
                    )
        }
}

/** 프로필을 불러오고, 실패하면 null 을 돌려준다. */
private suspend fun AppController.fetchMe(): Me? = runCatching { api.me() }.getOrNull()

/** 녹음 중이면 아직 요약되지 않은 60자 이상의 문단마다 요약을 요청한다. */
private class LiveUiCollector(private val controller: AppController) : FlowCollector<LiveUi> {
    override suspend fun emit(value: LiveUi) {
        val kind = controller.recording.value?.kind ?: return
        value.paragraphs
            .filter { it.summaryState == SummaryState.None && it.text.length >= LIVE_SUMMARY_MIN_CHARS }
            .forEach { controller.summarizeParagraph(it.id, kind) }
    }
}

private class ParagraphsCollector(private val controller: AppController) : FlowCollector<List<LiveParagraph>> {
    override suspend fun emit(value: List<LiveParagraph>) {
        if (controller.recording.value != null) controller.translator.update(value)
    }
}

/*
 * AppController builds the app's services from one Platform and exposes the state the UI observes
 * as flows. On construction it loads or creates settings and applies the UI language. It then
 * wires the HTTP client, Auth, NotesApi, live transcription, translation and uploads, all sharing
 * one coroutine scope and one files root. Settings are read through lambdas, so later changes
 * reach the services that use them. The first screen is chosen from the current auth state.
 */
/** Glues local state, the device↔backend plumbing and the API into one UI state. */
/** 녹음·재생·복사와 공유 동작, 그리고 화면 상태를 다룬다. */
@OptIn(ExperimentalTime::class)
class AppController(
    internal val platform: Platform,
    fs: FileSystem = FileSystem.SYSTEM,
) {
    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling the other jobs started in
     * this scope.
     * SupervisorJob keeps one failing child coroutine from cancelling the others, so a crashed
     * refresh does not stop polling or the live collectors.
     * SupervisorJob keeps one failed launch from cancelling the others, and runCatching swallows
     * API failures.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Settings, the auth config cache and both stores all live under this directory.
     */
    private val root = platform.filesRoot.toPath()
    private val fileSystem = fs
    private val settingsPath = root.resolve("settings.json")

    /**
     * Declared before the init block, because initializers run in declaration order and the
     * language setup below reads it. It is reassigned only through changeSettings.
     */
    var settings: Settings = loadSettings()
        private set
    /**
     * Mirrors settings for observers and is republished on every change.
     */
    val prefs = MutableStateFlow(settings)

    init {
        I18n.lang = I18n.resolve(settings.language, platform.deviceLanguage)
    }

    /**
     * Both stores share the same file system and root as the settings.
     */
    val store = RecordingStore(fs, root)
    internal val topicStore = TopicStore(fs, root)
    // ── 재생 ──
    private var audio: AudioPlayer? = null

    private val http: HttpClient = createHttpClient()
    private val authConfigPath = root.resolve("auth-config.json")

    /** Auth client config: fetched from the API when needed and cached on disk. */
    /** 이메일 인증. */
    internal val auth = Auth(
        http = http,
        secure = platform.secureStore,
        fetchConfig = { api.authConfig() },
        // 서버 auth 구성 캐시: loadAuthConfig / saveAuthConfig.
        loadCache = authConfigLoader(),
        saveCache = authConfigSaver(),
        devToken = { "dev:${settings.deviceId}" },
    )
    val account: StateFlow<AuthState> = auth.state

    // ── 인증 상태 ─────────────────────────────────────────────────────
    /** Sign-in screen input state. */
    /**
     * The email field is prefilled from the stored auth email, or left empty when there is none.
     */
    val authUi = MutableStateFlow(AuthUi(email = auth.email.orEmpty()))

    private var authPassword: String? = null

    /**
     * The base URL is passed as a lambda that reads the current settings whenever it is called, so
     * a changed baseUrl needs no new client.
     */
    internal val api: NotesApi = NotesApi(http, { settings.baseUrl }, tokens = auth)
    /** 녹음 중 PCM 데이터를 받는 라이브 전사기. */
    internal val liveTranscriber = LiveTranscriber(http, { settings.baseUrl }, auth, scope)
    /**
     * onStatus shows the sign-in notice only for an ApiException that needs login; every other
     * error gets the consent notice.
     */
    internal val translator = LiveTranslator(
        scope,
        translate = { text, target, previous ->
            // Live paragraph translation; anything that is not a meeting is sent as a lecture.
            val kind = if (recording.value?.kind == "meeting") "meeting" else "lecture"
            api.liveParagraphTranslate(text, target, kind, previous).text
        },
        onStatus = { e ->
            toast.value = if (e is ApiException && e.needsLogin)
                tr("로그인이 필요해 번역을 멈췄습니다. 녹음과 실시간 글은 그대로입니다.",
                   "Translation stopped: sign in required. Recording and live text continue.")
            else
                tr("처리 동의가 없어 번역을 멈췄습니다. 녹음과 실시간 글은 그대로입니다.",
                   "Translation stopped: no processing consent. Recording and live text continue.")
        },
    )
    val engine = UploadEngine(api, store, onCreated = { local, server ->
        // Topics saved under the local id move to the server id once uploaded.
        topicStore.move(local, server)
        // A watched upload created in this pass has no server id to read before the sync.
        if (local == openAfterUpload) openAfterUploadServerId = server
    })

    // ---- UI state ----
    /** Whether the login prompt was already raised; set when launching into the login screen. */
    /**
     * Set once and never reset here, so the automatic login prompt opens at most once per
     * controller.
     */
    private var loginPrompted = false
    /**
     * loginPrompted is initialized earlier in declaration order, so setting it to true here is not
     * overwritten.
     */
    // ── 화면 내비게이션 ───────────────────────────────────────────────
    val screen = MutableStateFlow<Screen>(
        if (auth.needsLogin) {
            loginPrompted = true
            Screen.Login
        } else Screen.Home
    )

    /** Screens to return to on back. */
    internal val backStack = ArrayDeque<Screen>()
    val home = MutableStateFlow(HomeUi())
    val folders = MutableStateFlow<List<FolderInfo>>(emptyList())
    val recent = MutableStateFlow<List<Recording>>(emptyList())
    /**
     * Tab 0 is chosen when liveFirst is set, otherwise tab 1.
     */
    val newNote = MutableStateFlow(NewNoteUi(tab = if (settings.liveFirst) 0 else 1, kind = settings.kind))
    val search = MutableStateFlow(SearchUi())
    val me = MutableStateFlow<Me?>(null)
    /** 진행 중인 녹음 — 없으면 null. */
    /**
     * Null when no recording exists; openRecording and back read this to decide whether
     * Screen.Recording may be shown.
     */
    val recording = MutableStateFlow<RecordingUi?>(null)
    val detail = MutableStateFlow(DetailUi())
    val player = MutableStateFlow(PlayerUi())
    val consentNeeded = MutableStateFlow(false)
    // Kind of a live recording held back until the user consents to upload.
    val consentBeforeRecording = MutableStateFlow<String?>(null)
    val live: StateFlow<LiveUi> = liveTranscriber.state
    val translation: StateFlow<TranslateUi> = translator.state
    val message = MutableStateFlow<String?>(null)
    /** Short-lived notice, as opposed to the [message] dialog. */
    /** Short confirmation messages, e.g. after saving. */
    val toast = MutableStateFlow<String?>(null)

    val local: StateFlow<List<LocalRecording>> = store.recordings

    /**
     * Returns the current instant as an ISO-8601 string.
     */
    internal fun now(): String = Clock.System.now().toString()

    private var askSeq = 0
    /**
     * Holds the one polling coroutine. startTick replaces it and stopPlayer cancels it, so at most
     * one poller writes to player.
     */
    private var tickJob: Job? = null
    /**
     * These handles let start() cancel its earlier coroutines before relaunching them, so repeated
     * calls do not stack collectors.
     */
    private var pollJob: Job? = null
    private var searchJob: Job? = null
    private var liveSummaryJob: Job? = null
    private var liveTranslateJob: Job? = null
    /** Context passed to startRecording, held until the recording is created (then cleared). */
    private var pendingContext: String? = null
    /** Monotonic mark of the current running segment; [elapsedBeforeMs] holds the time of earlier segments. */
    internal var runningSince: TimeMark? = null
    private var elapsedBeforeMs = 0L
    /** A recording's server id to open once its background upload finishes, or null. */
    /** The recording the user is currently watching through the upload. */
    internal var openAfterUpload: String? = null
        // The server id belongs to one watch: it goes whenever the watch is set or cleared.
        set(value) { field = value; openAfterUploadServerId = null }
    /** The watched recording's server id once the engine has created it (see [engine]). */
    private var openAfterUploadServerId: String? = null

    // ---- persistence ----
    private fun loadSettings(): Settings {
        // A missing, unreadable or undecodable file gives null, and fresh settings with a new
        // device id then overwrite it.
        val persisted = runCatching {
            fileSystem.source(settingsPath).buffer().use { notesJson.decodeFromString(Settings.serializer(), it.readUtf8()) }
        }.getOrNull()
        if (persisted != null) return persisted
        // Twenty characters drawn from a 36-symbol alphabet, which allows 36^20 possible ids.
        val id = buildString { repeat(20) { append("abcdefghijklmnopqrstuvwxyz0123456789".random()) } }
        // First launch: a new device id and the platform's default base URL.
        val fresh = Settings(deviceId = id, baseUrl = platform.defaultBaseUrl)
        saveSettings(fresh)
        return fresh
    }

    private fun saveSettings(s: Settings) {
        // The root is created first so the sink can open the file on a fresh install.
        fileSystem.createDirectories(root)
        fileSystem.sink(settingsPath).buffer().use { it.writeUtf8(notesJson.encodeToString(Settings.serializer(), s)) }
    }

    /**
     * The new settings are kept in memory and published even when saving them fails, so a failed
     * write affects only the next launch.
     */
    private fun changeSettings(change: (Settings) -> Settings) {
        settings = change(settings)
        runCatching { saveSettings(settings) }
        prefs.value = settings
    }

    /*
     * Holds the app's settings and UI state flows and runs the background work behind them on one
     * main-thread scope. Setting changes go through changeSettings and then launch refreshes. start()
     * launches a one-shot pass of recovery, auth config reload, login prompt and sync. It also starts
     * three long-lived coroutines: one mirrors live transcriber state into recording, one folds each
     * new final text into line segments, and one polls every 2.5 seconds. The recording flow is null
     * when nothing is being recorded, and both live collectors leave it null then.
     */
    // ── Settings ──
    fun updateSettings(baseUrl: String, chunkSeconds: Int) {
        val before = settings.baseUrl
        // Example: a base URL of " a/b// " is stored as "a/b"; a chunkSeconds of 2 becomes 5 and
        // 1000 becomes 600.
        changeSettings { it.copy(baseUrl = baseUrl.trim().trimEnd('/'), chunkSeconds = chunkSeconds.coerceIn(5, 600)) }
        scope.launch {
            // 서버가 바뀌면 사용자 정보와 인증 상태를 비운다
            if (settings.baseUrl != before) {
                me.value = null
                auth.serverChanged()
            }
            // These run on every settings update, even when the server is unchanged.
            refreshHome(); refreshMe(); refreshFolders(); sync()
        }
    }

    /** 서버 auth 구성 캐시. */
    internal fun loadAuthConfig(): AuthConfig? = runCatching {
        val c = notesJson.decodeFromString(
            CachedAuthConfig.serializer(),
            fileSystem.read(authConfigPath) { readUtf8() },
        )
        // 다른 서버의 캐시는 쓰지 않는다
        c.config.takeIf { c.baseUrl == settings.baseUrl }
    }.getOrNull()

    internal fun saveAuthConfig(c: AuthConfig) {
        // The root is created first so the write also works on a first run, before any other file
        // exists.
        fileSystem.createDirectories(root)
        fileSystem.write(authConfigPath) {
            writeUtf8(notesJson.encodeToString(CachedAuthConfig.serializer(), CachedAuthConfig(settings.baseUrl, c)))
        }
    }

    fun setTheme(theme: String) = changeSettings { it.copy(theme = theme) }

    fun setLanguage(code: String) {
        // Any code outside UI_LANGUAGES is stored as "system".
        val c = if (code in UI_LANGUAGES) code else "system"
        changeSettings { it.copy(language = c) }
        I18n.lang = I18n.resolve(c, platform.deviceLanguage)
    }

    /** 'system'일 때 플랫폼 deviceLanguage를 다시 조회해 따라간다. */
    fun refreshLanguage() {
        if (settings.language == "system") I18n.lang = I18n.resolve("system", platform.deviceLanguage)
    }

    fun setKeepAwake(on: Boolean) {
        changeSettings { it.copy(keepAwake = on) }
        toast.value = if (on) tr("앱을 보는 동안 화면을 켜 둡니다", "Screen stays on while the app is open")
        else tr("화면이 다시 저절로 꺼집니다", "Screen turns off on its own again")
    }

    fun setLiveFirst(on: Boolean) {
        changeSettings { it.copy(liveFirst = on) }
        // 녹음 중이 아닐 때만 새 노트의 기본 탭을 맞춘다(탭 2는 그대로 둔다)
        if (recording.value == null) {
            // liveFirst on selects tab 0, off selects tab 1.
            newNote.update { if (it.tab != 2) it.copy(tab = if (on) 0 else 1) else it }
        }
    }

    // ── 수명 ──
    fun start() {
        scope.launch {
            // Passes the active recording's clientId, or null when none is in progress.
            store.recover(now(), recording.value?.clientId)   // 콜드 스타트 복구
            auth.reloadConfig()
            promptLoginIfNeeded()
            sync()
            refreshHome(); refreshMe(); refreshFolders()
        }
        // 실시간 트랜스크립트 → 긴 문단마다 요약을 요청한다 (LiveUiCollector)
        liveSummaryJob?.cancel()
        liveSummaryJob = scope.launch {
            // With no recording, the collector does nothing.
            live.collect(LiveUiCollector(this@AppController))
        }
        // 문단이 바뀔 때마다 번역기에 넘긴다. 콜렉션은 cancel 가능한 작업으로 분리한다.
        liveTranslateJob?.cancel()
        liveTranslateJob = scope.launch {
            live.map { it.paragraphs }.collect(ParagraphsCollector(this@AppController))
        }
        // 폴링 — 처리 중인 녹음이 백엔드에서 끝나면 화면 갱신
        pollJob?.cancel()
        // The loop ends only when this job or the scope is cancelled.
        pollJob = scope.launch { while (isActive) {
            delay(2500)
            when (val s = screen.value) {
                is Screen.Detail -> if (detail.value.recording?.status !in listOf("ready", "failed"))
                    loadDetail(s.recordingId, quiet = true)
                is Screen.Home -> {
                    val pending = home.value.remote.any { it.status !in listOf("ready", "failed") }
                    if (pending || local.value.isNotEmpty()) refreshHome()
                }
                else -> {}
            }
        } }
    }

    /*
     * Holds the app's navigation, recording and sign-in state as state flows for the UI to observe,
     * and drives email sign-in, sign-up and code confirmation. Each auth entry point checks its own
     * input first, then hands off to authAction, which normalizes the email, sets busy and runs the
     * remote call on the main scope. Failures land in authUi.error, while successes either call
     * afterLogin or move authUi to the next AuthStep. The typed password is kept in authPassword so a
     * later code confirmation can sign in without asking again.
     */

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
            // failure becomes the auth screen's text through runAuthAction.
            runAuthAction(block, e)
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
            changeSettings { it.copy(signupConsentEmail = e) }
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

    /*
     * Drives password reset, sign-in follow-up, sign-out, screen navigation and the recording timer. A
     * successful reset signs in and calls afterLogin, which clears the previous user's state and
     * reloads it. signOut clears the same state and opens login. Navigation keeps the current Screen
     * in screen and a bounded history in backStack: go pushes, back pops, and showFolder resets the
     * history to Home. Every path that leaves a Detail screen stops the player first.
     */
    fun forgotPassword(email: String) = authAction(email) { e ->
        auth.forgotPassword(e)
        authUi.update {
            it.copy(
                step = AuthStep.ResetPassword,
                info = tr("이메일로 받은 6자리 코드와 새 비밀번호를 넣어 주세요.", "Enter the 6-digit code from your email and a new password."),
            )
        }
    }

    fun resetPassword(code: String, newPassword: String) {
        // Non-digits are dropped before counting, so "123 456" becomes "123456" and passes.
        // Invalid input only sets authUi.error and makes no auth call.
        val c = code.filter { it.isDigit() }
        if (c.length != 6) {
            authUi.update { it.copy(error = tr("6자리 코드를 넣어 주세요.", "Enter the 6-digit code.")) }
            return
        }
        if (newPassword.length < 8) {
            authUi.update { it.copy(error = tr("비밀번호는 8자 이상이어야 합니다.", "Password must be at least 8 characters.")) }
            return
        }
        // The email comes from authUi rather than a parameter, so it is the address entered on the
        // earlier step. Signing in right after confirming spares the user a second login.
        authAction(authUi.value.email) { e ->
            auth.confirmForgotPassword(e, c, newPassword)
            auth.signIn(e, newPassword)
            afterLogin()
        }
    }

    private fun afterLogin() {
        // Resets every auth form field except email, and drops the old profile and home list
        // before the refreshes below reload them.
        authPassword = null
        authUi.update { AuthUi(email = it.email) }
        toast.value = tr("로그인했습니다.", "Signed in.")
        me.value = null
        home.update { it.copy(remote = emptyList(), loaded = false) }
        // Leaves the login screen only if it is still showing.
        if (screen.value == Screen.Login) finishAuthScreen()
        refreshHome()
        refreshFolders()
        // Uploads wait for the profile, so that a consent given at sign-up reaches the server
        // before them (else they meet consent_required and ask for it again).
        scope.launch {
            refreshMe().join()
            platform.scheduleUpload()
            sync()
        }
    }

    fun signOut() {
        // Local state is cleared only after auth.signOut returns.
        scope.launch {
            auth.signOut()
            me.value = null
            folders.value = emptyList()
            recent.value = emptyList()
            home.update { it.copy(remote = emptyList(), folder = null, loaded = true) }
            toast.value = tr("로그아웃했습니다.", "Signed out.")
            openLogin()
        }
    }

    private fun go(next: Screen) {
        val cur = screen.value
        // A repeated request for the current screen adds no duplicate history entry.
        if (cur == next) return
        if (cur is Screen.Detail) stopPlayer()
        backStack.addLast(cur)
        // History keeps at most 20 entries; a 21st push drops the oldest one.
        if (backStack.size > 20) backStack.removeFirst()
        screen.value = next
    }

    fun openFolders() {
        refreshFolders()
        go(Screen.Folders)
    }

    fun openSearch() {
        search.update { it.copy(query = "", results = emptyList(), searching = false) }
        refreshFolders()
        go(Screen.Search)
    }

    fun openSettings() {
        refreshMe()
        go(Screen.Settings)
    }

    fun openRecording() {
        if (recording.value != null) go(Screen.Recording)
    }

    fun showFolder(name: String?) {
        home.update {
            // Switching folders, for example from null to "Work", empties remote and sets loaded
            // false so refreshHome fills it again. Reselecting the same folder keeps both.
            it.copy(
                // Keep the current list when the folder doesn't change.
                remote = if (it.folder == name) it.remote else emptyList(),
                folder = name,
                loaded = it.folder == name && it.loaded,
            )
        }
        // A folder is a root view, so history is cleared and back from here can only return to
        // unfiltered Home.
        backStack.clear()
        if (screen.value is Screen.Detail) stopPlayer()
        screen.value = Screen.Home
        refreshHome()
    }

    /**
     * Matches back(), which on Home can only clear a folder filter.
     */
    val canGoBack: Boolean get() = screen.value != Screen.Home || home.value.folder != null

    fun back() {
        val cur = screen.value
        if (cur == Screen.Home) {
            if (home.value.folder != null) showFolder(null)
            return
        }
        // From a later auth step, back returns to the sign-in step rather than leaving the screen.
        if (cur == Screen.Login && authUi.value.step != AuthStep.SignIn) {
            authGo(AuthStep.SignIn)
            return
        }
        if (cur == Screen.Login) {
            authPassword = null
            // Login with no history falls back to Home instead of popping an empty stack.
            if (backStack.isEmpty()) {
                screen.value = Screen.Home
                refreshHome()
                return
            }
        }
        if (cur is Screen.Detail) stopPlayer()
        var prev = backStack.removeLastOrNull() ?: Screen.Home
        // Skips Recording entries once no recording exists, ending at Home if the stack runs out.
        while (prev == Screen.Recording && recording.value == null) {
            prev = backStack.removeLastOrNull() ?: Screen.Home
        }
        screen.value = prev
        if (prev == Screen.Home) refreshHome()
        else if (prev is Screen.Detail) loadDetail(prev.recordingId, quiet = true)
    }

    // --- New-note tabbed card -------------------------------------------------

    fun setNewNoteTab(tab: Int) {
        newNote.update { it.copy(tab = tab) }
    }

    fun setNewNoteKind(kind: String) {
        newNote.update { it.copy(kind = kind) }
        // Also stored as the default kind in settings.
        changeSettings { it.copy(kind = kind) }
    }

    fun setNewNoteContext(text: String) {
        // Keeps only the first 2000 characters.
        newNote.update { it.copy(context = text.take(2000)) }
    }

    fun startFromCard() {
        val n = newNote.value
        // Tab 0 records live, tab 1 records with live false, and any other value imports a file.
        when (n.tab) {
            0 -> startRecording(n.kind, context = n.context)
            1 -> startRecording(n.kind, live = false, context = n.context)
            else -> importAudioFile(n.kind, n.context)
        }
    }

    // --- Recording controller state --------------------------------------------

    /**
     * Banked time plus the run since runningSince; when runningSince is null only the banked part
     * counts. For example, 5000 banked plus 1200 running gives 6200.
     */
    fun elapsedMs(): Long = elapsedBeforeMs + (runningSince?.elapsedNow()?.inWholeMilliseconds ?: 0)

    /** Checks the mic permission and, for live recordings, upload consent, then starts recording. */
    fun startRecording(kind: String, live: Boolean = true, context: String? = null) {
        if (recording.value != null) { go(Screen.Recording); return }
        if (consentBeforeRecording.value != null) return // consent prompt already pending (double-click guard)
        pendingContext = context?.trim()?.takeIf { it.isNotEmpty() }
        scope.launch {
            if (!platform.requestMicPermission()) {
                message.value = tr("마이크 권한이 있어야 녹음할 수 있습니다.", "Microphone access is needed to record.")
                return@launch
            }
            if (!live) {
                beginRecording(kind, false)
                return@launch
            }
            // A live recording needs upload consent; without it the consent prompt is shown instead.
            val nowMe = withTimeoutOrNull(3_000) { fetchMe() }
            if (nowMe != null) me.value = nowMe
            val trulyUnconsented = nowMe != null && nowMe.live && !nowMe.canUpload // me=null ⇒ fail open
            if (trulyUnconsented) {
                consentBeforeRecording.value = kind
                consentNeeded.value = true
            } else beginRecording(kind, nowMe == null || nowMe.live)
        }
    }

    private suspend fun beginRecording(kind: String, withLive: Boolean) {
        if (recording.value != null) return // a recording is already running (anti double-tap)
        val clientId = "r" + (Clock.System.now().toEpochMilliseconds().toString(36) +
            Random.nextInt(1 shl 20).toString(36))
        val ctx = pendingContext.also { pendingContext = null }
        store.create(clientId, kind, now(), folder = home.value.folder, context = ctx)
        elapsedBeforeMs = 0L
        runningSince = TimeSource.Monotonic.markNow()
        recording.value = RecordingUi(clientId, kind, context = ctx)
        newNote.update { it.copy(selectedFile = "") }
        stopPlayer()
        go(Screen.Recording)
        if (withLive) liveTranscriber.start() else liveTranscriber.reset()
        // Live translation targets the persisted pick.
        translator.begin(if (settings.translate) settings.translateTo else null)
        // Record in fixed-length chunks into the recording's directory.
        platform.recorder.start(store.dirOf(clientId).toString(), settings.chunkSeconds * 1000L, Listener(clientId))
    }

    /** Summarizes one live paragraph. [retry] re-requests a summary that failed before. */
    internal fun summarizeParagraph(id: String, kind: String, retry: Boolean = false) {
        val p = liveTranscriber.claimSummary(id, retry) ?: return // already claimed or not available
        scope.launch {
            val s = runCatching { api.liveParagraphSummary(p.text, kind) }.getOrNull() // null ⇒ quiet fallback
            liveTranscriber.setSummary(id, s?.title, s?.bullets ?: emptyList())
        }
    }

    /** Re-requests a live paragraph summary that failed. */
    fun retryLiveSummary(paragraphId: String) {
        val kind = recording.value?.kind ?: return
        summarizeParagraph(paragraphId, kind, retry = true)
    }

    /** Persists the translation target (null = off) and retargets the running live session. */
    fun setTranslation(code: String?) {
        changeSettings {
            if (code == null) it.copy(translate = false)
            else it.copy(translate = true, translateTo = code)
        }
        if (recording.value != null) translator.setTarget(code)
    }

    fun pauseOrResume() {
        val r = recording.value ?: return
        if (r.paused) {
            platform.recorder.resume(); runningSince = TimeSource.Monotonic.markNow()
        } else {
            platform.recorder.pause(); elapsedBeforeMs = elapsedMs(); runningSince = null
        }
        recording.value = r.copy(paused = !r.paused)
    }

    /** Drops a timestamped mark on the running recording. [atMs] defaults to the current elapsed
     *  time; [text] is an optional comment, trimmed and cut to 500 characters. */
    fun addMark(kind: String, text: String? = null, atMs: Long? = null) {
        val r = recording.value ?: return
        val at = atMs ?: elapsedMs()
        scope.launch {
            store.update(r.clientId) {
                val label = text?.trim()?.take(500)?.takeIf { it.isNotEmpty() }
                it.copy(marks = it.marks + LocalMark(kind, at, label))
            }
        }
        recording.value = r.copy(marks = r.marks + 1)
    }

    /*
     * Updates the active recording's context text and turns a picked audio file into a new local
     * recording that is queued for upload. setSessionContext changes the in-memory recording first,
     * then saves it to the store, and sends it to the server only when the stored row already has a
     * serverId. importAudioFile copies the file into a directory named by a fresh client id and saves
     * it as a one-chunk recording. It then schedules an upload and calls sync; on failure it deletes
     * that directory and sets message.
     */
    // Set the current recording's context text.
    // If the recording already has a server id, the context is also PATCHed immediately.
    fun setSessionContext(text: String) {
        val r = recording.value ?: return
        // Input is trimmed and capped at 2000 characters, and blank input becomes null, so "   "
        // clears the context.
        val v = text.trim().take(2000).ifEmpty { null }
        recording.value = r.copy(context = v)
        scope.launch {
            val row = store.update(r.clientId) { it.copy(context = v) }
            // The PATCH is skipped when store.update returns null or the row has no serverId yet;
            // runCatching swallows a failed request, leaving the local value in place.
            if (row?.serverId != null) runCatching { api.patchRecording(row.serverId, mapOf("context" to v)) }
        }
    }

    fun stopRecording() {
        val r = recording.value ?: return
        // Once stopping is set, repeated calls return without touching the timer or recorder.
        if (r.stopping) return
        // The elapsed total is captured before runningSince is cleared.
        elapsedBeforeMs = elapsedMs()
        runningSince = null
        recording.value = r.copy(stopping = true)
        platform.recorder.stop()
    }

    // Pick an existing audio file and upload it in place of a recording.
    fun importAudioFile(kind: String, context: String? = null) {
        if (newNote.value.importing) return // ignore repeated requests while an import is running
        if (!platform.canPickAudioFile) {
            message.value = tr("이 기기에서는 아직 음성 파일을 고를 수 없습니다.", "Picking audio files isn't available on this device yet.")
            return
        }
        scope.launch {
            // The id is "f", then the epoch millis in base 36, then a random number below 1 shl 20
            // (1048576) in base 36, so a random value of 35 adds "z".
            val clientId = "f${Clock.System.now().toEpochMilliseconds().toString(36)}${Random.nextInt(1 shl 20).toString(36)}"
            val dir = store.dirOf(clientId)
            // importing stays set while the picker is open and the local recording is being written.
            newNote.update { it.copy(importing = true) }
            try {
                // The picked file is copied into the recording's directory, limited to 1 GiB.
                val picked = platform.pickAudioFile(dir.toString(), AUDIO_FILE_MAX_BYTES)
                // The directory may already hold files from the picker, so it is removed when
                // nothing was picked.
                if (picked == null) { store.fileSystem.deleteRecursively(dir, false); return@launch } // picker cancelled
                val end = Clock.System.now()
                // A 90000 ms file gets a startedAt 90 seconds before its endedAt.
                val start = end - picked.durationMs.milliseconds
                // startedAt/endedAt = the duration backdated from now.
                val rec = LocalRecording(
                    clientId = clientId, kind = kind,
                    startedAt = start.toString(),
                    endedAt = end.toString(),
                    // The picked file's name (extension minus) as the default title.
                    title = picked.name.substringBeforeLast('.').trim().take(120).ifEmpty { null },
                    chunks = listOf(LocalChunk(0, picked.bytes, picked.durationMs)),
                    folder = home.value.folder,
                    context = context?.trim()?.take(2000)?.ifEmpty { null },
                    source = "file", fileExt = picked.ext, contentType = picked.contentType,
                )
                store.put(rec)
                newNote.update { it.copy(error = "") }
                // The recording's clientId is stored in openAfterUpload.
                openAfterUpload = clientId
                platform.scheduleUpload() // start the upload worker explicitly
                sync()
            } catch (e: IllegalArgumentException) {
                store.fileSystem.deleteRecursively(dir, false)
                // The exception's own message is shown when present, otherwise a generic one.
                message.value = e.message ?: tr("이 파일은 올릴 수 없습니다.", "This file can't be uploaded.")
            } catch (e: Exception) {
                // Any other failure: remove the copied files and report the error.
                store.fileSystem.deleteRecursively(dir, false)
                // trim drops the trailing space left when e.message is null.
                message.value = tr("파일을 가져오지 못했습니다. ${e.message ?: ""}", "Couldn't import the file. ${e.message ?: ""}").trim()
            } finally {
                newNote.update { it.copy(importing = false) } // reset importing on every path
            }
        }
    }

    /*
     * Coordinates uploads, consent and the open recording through shared state flows, running its work
     * in a coroutine scope. sync asks the engine to upload queued work. It then maps the outcome to
     * the home network flag (true only on Failed) or a consent prompt, and opens the server copy of a
     * watched recording once it has left the local store. The consent methods set consentNeeded, then
     * either start a recording that was waiting on consent or fall back to sync.
     */
    // --- server I/O ---------------------------------------------------------

    /** Upload anything queued, then update the home and recording state. */
    fun sync() {
        scope.launch {
            val active = recording.value?.clientId
            val uploadingId = openAfterUpload
            // The server id is read before syncing, because a finished upload removes the entry
            // from the store and the id could no longer be looked up afterward.
            val uploadingServerId = uploadingId?.let { store.get(it)?.serverId }

            when (val outcome = engine.syncAll(activeClientId = active)) {
                SyncOutcome.NeedsConsent -> askConsent()
                SyncOutcome.NeedsLogin -> home.update { it.copy(offline = false) }
                is SyncOutcome.Failed -> home.update { it.copy(offline = true) }
                SyncOutcome.Done -> {
                    home.update { it.copy(offline = false) }
                    // A missing store entry after Done is taken to mean the watched upload
                    // finished.
                    if (uploadingId != null && store.get(uploadingId) == null) {
                        // It finished uploading: go there.
                        val id = uploadingServerId ?: openAfterUploadServerId
                            ?: runCatching { api.recordings().firstOrNull()?.id }.getOrNull()
                        openAfterUpload = null
                        if (id != null && screen.value == Screen.Home) open(id)
                    }
                }
            }
            // Take the uploaded chunk count from the local store when it still holds the recording.
            recording.update {
                if (it == null) null
                else it.copy(
                    uploadedChunks = store.get(it.clientId)?.storedCount ?: it.uploadedChunks,
                )
            }
            if (screen.value == Screen.Home) refreshHome()
        }
    }

    // --- consent ------------------------------------------------------------

    fun askConsent() {
        // Only surface it when no recording is in progress.
        if (recording.value == null) consentNeeded.value = true
    }

    fun requestConsent() {
        // Always open the sheet, whether or not a recording is in progress.
        consentNeeded.value = true
    }

    fun giveConsent() {
        scope.launch {
            runCatching { api.consent(processing = true, overseas = true) }
                .onSuccess {
                    me.value = it
                    consentNeeded.value = false
                    val wasRecording = consentBeforeRecording.value
                    consentBeforeRecording.value = null
                    // A recording waiting on consent starts with live processing; otherwise a sync
                    // runs.
                    if (wasRecording != null) beginRecording(wasRecording, withLive = true) else sync()
                }
                .onFailure { message.value = tr("동의를 저장하지 못했습니다. 연결을 확인해 주세요.", "Couldn't save your consent. Check your connection.") }
        }
    }

    fun postponeConsent() {
        consentNeeded.value = false
        // If a recording was waiting on consent, start it without live processing.
        val wasAboutToRecord = consentBeforeRecording.value
        consentBeforeRecording.value = null
        if (wasAboutToRecord != null) {
            scope.launch { beginRecording(wasAboutToRecord, withLive = false) }
        } else {
            // Clearing this stops a later sync from navigating to the watched recording.
            openAfterUpload = null
        }
    }

    /*
     * Turns UI actions into NotesApi calls that run on one main-thread coroutine scope, and publishes
     * the results through state flows that the UI observes. The home listing, the profile in me,
     * errors in message and confirmations in toast are separate flows, so each request updates only
     * its own flow. Settings can be read from outside but are only replaced within the class. The
     * listing request records the folder it was made for before it starts, so that a reply arriving
     * after the folder changes is not applied.
     */
    fun refreshMe(): Job =
        scope.launch {
            // A pending sign-up consent for the signed-in account is sent first.
            // On success the pending email is cleared, the returned profile is
            // used and a sync starts; otherwise the profile is loaded normally.
            val pendingSignupConsentEmail = settings.signupConsentEmail
            // A null auth.email never matches, so the consent is sent only when a signed-in email
            // equals the pending one.
            if (pendingSignupConsentEmail != null && pendingSignupConsentEmail.equals(auth.email, ignoreCase = true)) {
                val consent = runCatching { api.consent(true, true) }
                if (consent.isSuccess) {
                    me.value = consent.getOrThrow()
                    changeSettings { it.copy(signupConsentEmail = null) }
                    sync()
                    return@launch
                }
                // On failure the pending email stays set, so a later call tries again.
            }
            // A failure here is ignored, so me keeps its previous value, which may be null.
            runCatching { api.me() }.onSuccess { me.value = it }
        }

    /** Reveals developer settings. */
    fun showDevMenu() {
        // The guard makes repeated calls do nothing, so the toast appears only on the first
        // reveal.
        if (!settings.devMenu) {
            changeSettings { it.copy(devMenu = true) }
            toast.value = tr("개발용 설정을 보입니다", "Developer settings shown")
        }
    }

    fun setDocLanguage(code: String, then: (() -> Unit)? = null) {
        scope.launch {
            setDocLanguageAction(code, then)
        }
    }

    /** Saves the vocabulary from `text`, one term per line. */
    fun saveVocabulary(text: String) {
        // Trimming and cutting to 40 characters happen before blanks are dropped and duplicates
        // removed. For example, "  cat \n\ncat" gives ["cat"], and two lines that share their
        // first 40 characters become one term. At most 300 terms are kept, in their first-seen
        // order.
        val terms = text.lines().map { it.trim().take(40) }
            .filter { it.isNotEmpty() }.distinct().take(300)
        scope.launch {
            runCatching { api.setVocabulary(terms) }
                .onSuccess {
                    me.value = it
                    toast.value = tr("단어장을 저장했습니다.", "Vocabulary saved.")
                }
                .onFailure { error ->
                    message.value = (error as? ApiException)?.message
                        ?: tr("단어장을 저장하지 못했습니다. 연결을 확인해 주세요.", "Couldn't save the vocabulary. Check your connection.")
                }
        }
    }

    /**
     * Reloads the list for `query` in the current folder. A response for a folder
     * that is no longer shown is dropped.
     */
    fun refreshHome(query: String = home.value.query): Job {
        home.update { it.copy(query = query) }
        // This is read after the query update and before the launch, so it records the folder
        // shown when the request was made.
        val requestFolder = home.value.folder
        return scope.launch {
            runCatching { api.recordings(query, requestFolder) }
                .onSuccess { fresh ->
                    home.update { current ->
                        if (current.folder != requestFolder) {
                            current
                        } else {
                            current.copy(remote = fresh, loaded = true, offline = false)
                        }
                    }
                }
                .onFailure { error ->
                    // A session that needs sign-in shows an empty list instead of an error.
                    val apiError = error as? ApiException
                    if (apiError != null && apiError.needsLogin) {
                        home.update { it.copy(remote = emptyList(), loaded = true, offline = false) }
                        return@onFailure
                    }
                    // Items are left unchanged, so the old list stays visible along with the
                    // offline flag.
                    home.update { it.copy(loaded = true, offline = true) }
                }
        }
    }

    /** Starts a sync and waits for the list to reload. */
    suspend fun pullRefresh() {
        sync()
        // join suspends until the listing request and its state update finish.
        refreshHome().join()
    }

    /*
     * Holds the app's UI state as observable state flows and updates it from coroutines that call
     * NotesApi on the main dispatcher. Creating a folder refreshes the lists when it succeeds. Search
     * is debounced, and stale results are dropped by comparing them with the stored query. Opening a
     * recording resets the detail state, and opening a search result polls that state until the
     * transcript arrives.
     */
    fun refreshFolders() {
        scope.launch { runCatching { api.folders() }.onSuccess { folders.value = it } }
        scope.launch { runCatching { api.recordings() }.onSuccess { recent.value = it } }
    }

    fun createFolder(name: String, recordingIds: List<String>) {
        // Names are trimmed and cut to 60 characters; an empty name or an empty recording list
        // sends no request.
        val clean = name.trim().take(60)
        if (clean.isEmpty() || recordingIds.isEmpty()) return
        // A folder exists only through its notes' folder field, so creating one moves the notes
        // into it; moveRecordsToFolder refreshes the lists afterwards.
        scope.launch { moveRecordsToFolder(recordingIds, clean) }
    }

    fun setSearchScope(scopeName: String) { search.update { it.copy(scope = scopeName) } }

    fun search(text: String) {
        search.update { it.copy(query = text) }
        // Cancelling the previous job means only the latest keystroke's request runs after the
        // pause.
        searchJob?.cancel()
        val q = text.trim()
        if (q.isEmpty()) { search.update { it.copy(results = emptyList(), searching = false) }; return }
        search.update { it.copy(searching = true) }
        searchJob = scope.launch {
            delay(250) // debounce keystrokes
            val hits = runCatching { api.recordings(q.take(80)) }.getOrDefault(emptyList())
            // Results apply only if the query is unchanged, so typing "ab" then "abc" discards any
            // late "ab" hits.
            if (search.value.query.trim() == q) search.update { it.copy(results = hits, searching = false) }
        }
    }

    // Opens the recording, then polls until its transcript is loaded and
    // highlights the last segment starting at or before the snippet time.
    fun openSearchResult(r: Recording) {
        open(r.id)
        val ms = r.snippetMs ?: return
        scope.launch {
            // Up to 40 checks 150 ms apart, about 6 seconds, then it gives up silently; a snippet
            // before every segment highlights nothing.
            repeat(40) {
                val segs = detail.value.transcript?.segments
                if (segs != null && detail.value.recording?.id == r.id) {
                    val pick = segs.lastOrNull { it.startMs <= ms } ?: return@launch
                    detail.update { it.copy(tab = 1, originalMode = 1, focusSegment = pick.idx) }
                    return@launch
                }
                delay(150)
            }
        }
    }

    fun open(recordingId: String) {
        // Resetting first stops the previous recording's tab, mode and highlight from carrying
        // over.
        detail.value = DetailUi()
        go(Screen.Detail(recordingId))
        loadDetail(recordingId)
    }
    fun setTab(tab: Int) = detail.update { it.copy(tab = tab) }
    fun setOriginalMode(mode: Int) = detail.update { it.copy(originalMode = mode) }

    fun clearFocus() = detail.update { it.copy(focusSegment = null) }
    /**
     * Null unless the current screen is a detail screen.
     */
    internal fun currentId(): String? = (screen.value as? Screen.Detail)?.recordingId

    /**
     * 네트워크 호출을 맡고, 그 결과를 화면들이 구독하는 StateFlow 에 발행한다.
     *
     * When quiet is true, a failure changes nothing: no message is shown and the loading flag is
     * not reset.
     */
    internal fun loadDetail(id: String, quiet: Boolean = false) {
        scope.launch {
            try {
                val rec = api.recording(id)
                var d = detail.value.copy(recording = rec, loading = false)
                if (rec.transcriptReady) {
                    // If fetching the transcript fails, the transcript already held in the detail
                    // state is kept.
                    val transcript = runCatching { api.transcript(id) }.getOrNull() ?: d.transcript
                    d = d.copy(transcript = transcript)
                }
                if (rec.status == "ready") {
                    val document = api.document(id)
                    val todos = api.todos(id)
                    d = d.copy(document = document, todos = todos)
                    // Templates are fetched only while the list is empty, and only those matching
                    // the recording's kind are kept. A failed fetch yields an empty list.
                    if (d.templates.isEmpty()) {
                        val templates = runCatching { api.templates() }.getOrDefault(emptyList())
                            .filter { it.kind == rec.kind }
                        d = d.copy(templates = templates)
                    }
                }
                // Topics already in the state take precedence over the stored ones.
                val topics = d.topics ?: topicStore.load(id)
                // 그 사이 다른 기록으로 이동했으면 반영하지 않는다.
                if (currentId() == id) {
                    // 새로 받은 데이터에 화면 쪽 상태(탭, 질문, 실행취소 등)는 현재 값을 유지한다.
                    detail.update { cur ->
                        d.copy(
                            tab = cur.tab,
                            originalMode = cur.originalMode,
                            topics = cur.topics ?: topics,
                            topicsWorking = cur.topicsWorking,
                            focusSegment = cur.focusSegment,
                            asks = cur.asks,
                            asking = cur.asking,
                            undoable = cur.undoable,
                        )
                    }
                }
            } catch (e: Exception) {
                if (!quiet) {
                    message.value = (e as? ApiException)?.message
                        ?: tr("기록을 불러오지 못했습니다. 연결을 확인해 주세요.",
                            "Couldn't load the note. Check your connection.")
                    detail.update { it.copy(loading = false) }
                }
            }
        }
    }

    /** 현재 기록에 편집 요청을 보낸다. block 은 기록 id 를 받아 결과 요약을 돌려준다. */
    internal fun edit(block: suspend (String) -> String?) {
        // Without a current id, no request is sent.
        val id = currentId() ?: return
        scope.launch {
            // The summary becomes the undoable edit (editAndReload).
            // This reload is quiet, so a load error cannot replace the summary that was just
            // shown.
            editAndReload(id, block)
        }
    }

    /**
     * Routing through edit shows the server's summary and refreshes the detail afterwards.
     */
    fun confirmItem(itemId: String) {
        edit { api.confirmItem(it, itemId).summary }
    }

    fun editItem(itemId: String, text: String) {
        edit { api.editItem(it, itemId, text).summary }
    }

    fun deleteItem(itemId: String) {
        edit { cur -> api.deleteItem(cur, itemId).summary }
    }

    fun renameSpeaker(speakerId: String, name: String) {
        edit { cur -> api.renameSpeaker(cur, speakerId, name).summary }
    }

    fun toggleTodo(todo: Todo) {
        edit { _ ->
            val to = if (todo.status == "done") "open" else "done"
            api.setTodoStatus(todo.id, to).summary
        }
    }

    /** 할 일의 상태를 바꾼다: 받기는 "open", 거절·취소는 "dropped"(목록에서 숨는다). */
    fun setTodoStatus(todo: Todo, status: String) {
        edit { _ -> api.setTodoStatus(todo.id, status).summary }
    }

    /** 할 일의 글을 고친다. */
    fun editFinishTodo(todo: Todo, text: String) {
        edit { _ -> api.setTodoText(todo.id, text).summary }
    }

    /** 할 일을 기기 일정에 넣고 서버에 기록한다. 다시 읽으면 "일정으로"가 사라진다. */
    fun exportTodoToCalendar(todo: Todo) {
        edit { _ ->
            platform.addToCalendar(todo.text, todo.dueDate)
            api.setTodoCalendarExported(todo.id)
            null
        }
    }

    fun undo() { edit { cur -> api.undo(cur); null } }
    fun dismissUndo() { detail.update { it.copy(undoable = null) } }

    fun retry() { edit { cur -> api.retry(cur); null } }

    fun changeTemplate(templateId: String) {
        edit { cur -> api.regenerate(cur, templateId); null }
    }

    // 문서 다시 만들기: 문서 언어를 먼저 저장한 뒤 선택 양식으로 재생성.
    fun remakeDocument(templateId: String, language: String) {
        // changeTemplate is the callback, so regeneration starts only after the language has been
        // saved.
        setDocLanguage(language) { changeTemplate(templateId) }
    }

    /** 녹음 필드를 패치해 응답으로 상세를 갱신한다.
     *  target을 넘기면 그 녹음을, 아니면 현재 상세를 대상으로 한다. after는 성공 후 실행.
     *  응답의 화자 대신 기존 화자를 보존한다. */
    private fun patch(
        fields: Map<String, String?>,
        done: String? = null,
        target: String? = null,
        after: () -> Unit = {},
    ) {
        // With no target and no current recording, nothing is sent.
        val id = target ?: currentId() ?: return
        scope.launch {
            runCatching { api.patchRecording(id, fields) }
                .onSuccess { rec ->
                    if (currentId() == id) {
                        // 기존 화자를 보존한다(없을 때만 응답의 화자를 쓴다).
                        detail.update { d ->
                            val keepSpeakers = d.recording?.speakers ?: rec.speakers
                            d.copy(recording = rec.copy(speakers = keepSpeakers))
                        }
                    }
                    done?.let { toast.value = it }
                    after()
                }
                .onFailure { message.value = (it as? ApiException)?.message ?: tr("저장하지 못했습니다. 연결을 확인해 주세요.", "Couldn't save. Check your connection.") }
        }
    }

    /** 제목 변경(빈 값·변경 없음은 무시). */
    fun rename(title: String) {
        // Trimmed and capped at 120 characters, so "  Plan  " is saved as "Plan".
        val t = title.trim().take(120)
        if (t.isEmpty() || t == detail.value.recording?.title) return
        patch(mapOf("title" to t))
    }

    /** 메모 저장. 현재 녹음의 메모와 같으면 패치하지 않는다. 토스트 없이 저장한다. */
    fun saveMemo(recordingId: String, text: String) {
        // A null memo counts as "", so empty text over no memo sends nothing; this skip applies
        // only to the recording on screen.
        if (detail.value.recording?.let { it.id == recordingId && text == (it.memo ?: "") } == true) return
        // Blank text is sent as null, which clears the memo.
        patch(mapOf("memo" to text.take(20000).ifBlank { null }), target = recordingId)
    }

    /** 분석 컨텍스트 저장. 바뀌지 않았으면 아무 것도 안 한다. */
    fun saveContext(text: String) {
        val t = text.trim().take(2000)
        val current = detail.value.recording?.context ?: ""
        // Compared after trimming, so edits that only add whitespace are not saved.
        if (t == current) return
        // 저장만 한다. 맥락은 문서를 다시 만들 때 참고된다.
        patch(
            mapOf("context" to t.ifBlank { null }),
            done = tr("맥락을 저장했습니다. 문서를 다시 만들 때 참고합니다.", "Context saved. It's used when the document is remade."),
        )
    }

    /*
     * Runs the actions on the open note (filing it in a folder, deleting it, building topic summaries,
     * asking questions, jumping to evidence) and publishes the results into the `detail` and `message`
     * state flows. Each action reads the current note id before launching on a main-thread scope.
     * Questions carry an increasing sequence number, so each answer fills only its own pending entry.
     */

    /**
     * The folder name is trimmed and cut to 60 characters, and an empty result becomes null. So "
     * " sends null and takes the note out of its folder.
     */
    fun moveToFolder(name: String?) = patch(mapOf("folder" to name?.trim()?.take(60)?.ifEmpty { null }),
        if (name.isNullOrBlank()) tr("폴더에서 뺐습니다.", "Removed from folder.")
        else tr("'${name.trim().take(60)}' 폴더에 넣었습니다.", "Moved to folder '${name.trim().take(60)}'.")) { refreshFolders() }

    fun deleteNote() {
        val id = currentId() ?: return
        scope.launch {
            runCatching { api.deleteRecording(id) }
                .onSuccess {
                    topicStore.remove(id)
                    // Navigates back only if the deleted note is still the one on screen.
                    if (currentId() == id) back()
                    toast.value = tr("노트를 지웠습니다.", "Note deleted.")
                    refreshHome()
                    refreshFolders()
                }
                .onFailure { message.value = (it as? ApiException)?.message ?: tr("지우지 못했습니다. 연결을 확인해 주세요.", "Couldn't delete. Check your connection.") }
        }
    }

    fun makeTopics() {
        val id = currentId() ?: return
        val d = detail.value
        val segs = d.transcript?.segments ?: return
        // `topicsWorking` is set before launching, so a second tap is ignored while one run is
        // pending.
        if (d.topicsWorking) return
        val blocks = TopicRules.blocks(segs)
        if (blocks.isEmpty()) {
            message.value = tr("요약할 전사가 없습니다.", "There's no transcript to summarize.")
            return
        }
        // Falls back to "lecture" when the recording or its kind is null.
        val kind = d.recording?.kind ?: "lecture"
        detail.update { it.copy(topicsWorking = true) }
        scope.launch {
            makeTopics(this, blocks, id, kind)
        }
    }

    fun ask(question: String) {
        // The question is trimmed and capped at 500 characters. Whitespace-only input becomes
        // empty and is ignored.
        val q = question.trim().take(500)
        val id = currentId() ?: return
        if (q.isEmpty() || detail.value.asking) return
        // The pre-increment makes the first entry id 1.
        val entry = AskEntry(++askSeq, q)
        detail.update { it.copy(asks = it.asks + entry, asking = true) }
        scope.launch {
            val result = runCatching { api.ask(id, q) }
            // A result that arrives after the user switched notes is not written into the other
            // note's detail state.
            if (currentId() != id) return@launch
            detail.update { d ->
                d.copy(
                    asks = d.asks.map { a ->
                        if (a.id != entry.id) a
                        else result.fold(
                            onSuccess = { ans -> a.copy(answer = ans.answer, evidence = ans.evidence) },
                            onFailure = { e -> a.copy(answer = (e as? ApiException)?.message ?: tr("답을 받지 못했습니다. 연결을 확인해 주세요.", "Couldn't get an answer. Check your connection."), failed = true) },
                        )
                    },
                    asking = false,
                )
            }
        }
    }

    /** 근거가 가리키는 조각 중 앞쪽 위치를 강조하도록 탭을 옮긴다. */
    fun showEvidence(e: Evidence) = detail.update {
        // If `segStart` is 7 and `segEnd` is 3, the highlight starts at 3.
        it.copy(tab = 1, originalMode = 1, focusSegment = min(e.segStart, e.segEnd))
    }

    /*
     * Plays back the audio of the note on screen, builds text from the detail state for copying,
     * sharing and email, and passes recorder events on. Playback keeps one AudioPlayer in audio and
     * mirrors it into player. play loads a new player when none exists or when the loaded one belongs
     * to another recording. startTick then polls that player every 250 ms until it is released. The
     * copy and share functions choose document, topics, script or memo text, and show a toast when
     * there is none. Listener sends chunk, level, PCM, interruption, error and stop events into
     * recording state, the live transcriber and coroutines.
     */

    /**
     * 재생 — 현재 녹음의 음원을 [fromMs] 위치부터 재생한다.
     * 다른 녹음의 플레이어가 있으면 멈추고 음원을 새로 불러온다.
     * Only a Detail screen carries an id; any other screen gives null, which makes play return at
     * once.
     */
    fun play(fromMs: Long) {
        val id = currentId() ?: return
        if (recording.value != null) { message.value = tr("녹음하는 동안에는 다시 들을 수 없습니다.", "You can't play back while recording."); return }
        val r = detail.value.recording
        // Playback is allowed when status is "ready" or transcriptReady is true. A null recording
        // fails both checks and gets the preparing message.
        if (r?.status != "ready" && r?.transcriptReady != true) {
            message.value = tr("소리를 준비하고 있습니다. 조금 뒤에 들을 수 있습니다.", "Audio is being prepared. You can play it back shortly.")
            return
        }
        scope.launch {
            try {
                var p = audio
                // The loaded player is reused only when it exists and belongs to this id.
                // Otherwise stopPlayer cancels ticking and releases the old player before the new
                // load.
                if (p == null || player.value.recordingId != id) {
                    stopPlayer()
                    player.value = PlayerUi(id, loading = true)
                    val link = api.audio(id)
                    val fresh = createAudioPlayer()
                    // audio is set before load, so the catch block can release a player that fails
                    // while loading.
                    audio = fresh
                    val dur = fresh.load(link.url)
                    // The user may have left the note during the suspending calls. If so, the new
                    // player is released and nothing is played.
                    if (currentId() != id) { fresh.release(); audio = null; return@launch } // 노트를 빠져나감
                    // The server duration wins over the one load reports. For example, a null
                    // durationMs with load returning 61000 gives 61000.
                    player.value = PlayerUi(id, loading = false, durationMs = link.durationMs ?: dur)
                    p = fresh
                }
                // The player gets the position clamped to 0 or more, but positionMs in state keeps
                // fromMs as given.
                p.seekTo(fromMs.coerceAtLeast(0)); p.play()
                player.update { it.copy(loading = false, playing = true, positionMs = fromMs, error = null) }
                startTick()
            } catch (e: Exception) {
                // Any failure in loading, seeking or playing drops the player. The error text is
                // shown both in player state and as a message.
                audio?.release(); audio = null
                player.value = PlayerUi(id, error = (e as? ApiException)?.message
                    ?: e.message ?: tr("소리를 열지 못했습니다.", "Couldn't open the audio."))
                message.value = player.value.error
            }
        }
    }

    /** 재생과 일시정지를 전환한다.
     * 플레이어가 없거나 다른 녹음의 것이면 처음부터 재생한다. */
    fun togglePlay() {
        val p = audio
        // Pausing or resuming happens only when the existing player matches the current screen.
        // Otherwise play(0L) runs with all of its checks.
        if (p != null && player.value.recordingId == currentId()) {
            if (p.isPlaying) { p.pause(); player.update { it.copy(playing = false) } }
            else { p.play(); player.update { it.copy(playing = true) }; startTick() }
        } else play(0L)
    }

    /** 재생 위치를 [ms]로 옮긴다. */
    fun seekPlayer(ms: Long) {
        // Without a player only the state changes. As in play, the state keeps ms unclamped.
        audio?.seekTo(ms.coerceAtLeast(0))
        player.update { it.copy(positionMs = ms) }
    }

    /** 플레이어를 멈추고 해제한 뒤 상태를 초기화한다. */
    fun stopPlayer() {
        tickJob?.cancel(); tickJob = null
        audio?.release(); audio = null
        player.value = PlayerUi()
    }

    /** 플레이어가 있는 동안 250ms마다 재생 위치와 재생 여부를 갱신한다. */
    private fun startTick() {
        // Cancels any earlier poller, so repeated play or resume calls never start two loops.
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                // The loop ends by itself once audio is null, for example after stopPlayer or a
                // failed play.
                val p = audio ?: break
                player.update { it.copy(playing = p.isPlaying, positionMs = p.positionMs) }
                delay(250)
            }
        }
    }

    // ── 복사·공유 ──

    /** 녹음 시작 시각을 날짜와 시각 문자열로 만든다. 없으면 빈 문자열. */
    private fun dateText(): String = detail.value.recording?.startedAt?.let { ts ->
        NoteTime.local(ts)?.let { NoteTime.dayText(it.date, "ko") + " " + NoteTime.hourMinute(it, "ko") }
    } ?: ""

    /** 스크립트를 구간별 시각과 함께 텍스트로 만든다. 세그먼트가 없으면 null. */
    private fun scriptText(): String? {
        // A missing transcript and an empty segment list both give null, so callers report nothing
        // to copy.
        val t = detail.value.transcript ?: return null
        if (t.segments.isEmpty()) return null
        // Each segment offset in ms is turned into a clock time based on the recording's
        // startedAt.
        return DocText.script(t) { ms -> NoteTime.wall(detail.value.recording?.startedAt, ms) }
    }

    /** 회의록 텍스트. 회의록이 없으면 스크립트 텍스트. */
    private fun noteText(): String? =
        detail.value.document?.let { DocText.document(it, dateText()) } ?: scriptText()

    /** 현재 탭의 내용을 복사한다. */
    fun copyTab() {
        val d = detail.value
        // Tab 0 gives the document. Tab 1 gives topics when originalMode is 0 and the script
        // otherwise. Any other tab gives the memo, and a blank memo counts as missing.
        val text = when (d.tab) {
            0 -> d.document?.let { DocText.document(it, dateText()) }   // 회의록
            1 -> if (d.originalMode == 0) d.topics?.let { DocText.topics(it) } else scriptText() // 주제 요약 / 스크립트
            else -> d.recording?.memo?.takeIf { it.isNotBlank() }        // 적힌 메모
        } ?: run { toast.value = tr("복사할 내용이 없습니다.", "Nothing to copy."); return }
        platform.copyText(text)
        toast.value = tr("복사했습니다.", "Copied.")
    }

    /** 노트를 복사한다. */
    fun copyNote() {
        // noteText prefers the document and falls back to the script, so this reports nothing only
        // when both are missing.
        val text = noteText() ?: run { toast.value = tr("복사할 내용이 없습니다.", "Nothing to copy."); return }
        platform.copyText(text)
        toast.value = tr("노트를 복사했습니다.", "Note copied.")
    }

    /** 노트를 공유한다. */
    fun shareNote() {
        val text = noteText() ?: run { toast.value = tr("보낼 내용이 없습니다.", "Nothing to send."); return }
        // The title falls back to the localized "Note" when the recording or its title is null.
        platform.shareText(detail.value.recording?.title ?: tr("노트", "Note"), text)
    }

    /** 노트를 메일로 보낸다. */
    fun emailNote() {
        val text = noteText() ?: run { toast.value = tr("보낼 내용이 없습니다.", "Nothing to send."); return }
        platform.emailText(detail.value.recording?.title ?: tr("노트", "Note"), text)
    }

    /** 녹음기 이벤트를 녹음 상태와 라이브 전사기로 전달한다. */
    internal inner class Listener(val clientId: String) : ChunkRecorder.Listener {
        override fun onChunkClosed(seq: Int, bytes: Long, durationMs: Long) {
            // Chunk handling runs in a new coroutine, so the recorder callback returns without
            // waiting. Each chunk is tied to the clientId this listener was built with.
            scope.launch { recordChunkClosed(this@Listener, seq, bytes, durationMs) }
        }

        override fun onLevel(level: Float) {
            // The null-safe copy leaves a null recording state as it is, so level events after a
            // recording ends are dropped.
            recording.update { it?.copy(level = level) }
        }

        override fun onPcm(pcm: ByteArray) {
            liveTranscriber.push(pcm)
        }

        override fun onInterrupted(reason: String?) {
            recording.update { it?.copy(interrupted = reason) }
        }

        override fun onError(message: String) {
            this@AppController.message.value = message
        }

        override fun onStopped() {
            // The transcriber is stopped right in the callback, and finishing the recording for
            // this clientId then runs in its own coroutine.
            liveTranscriber.stop()
            scope.launch { finishStop(this@Listener) }
        }
    }

}
