/*
 * AppController builds the app's services from one Platform and exposes the state the UI observes
 * as flows. On construction it loads or creates settings and applies the UI language. It then
 * wires the HTTP client, Auth, NotesApi, live transcription, translation and uploads, all sharing
 * one coroutine scope and one files root. Settings are read through lambdas, so later changes
 * reach the services that use them. The first screen is chosen from the current auth state.
 */
package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.FolderInfo
import com.pelradex.api.Me
import com.pelradex.api.NotesApi
import com.pelradex.api.createHttpClient
import com.pelradex.api.needsLogin
import com.pelradex.api.notesJson
import com.pelradex.api.Recording
import com.pelradex.auth.Auth
import com.pelradex.auth.AuthConfig
import com.pelradex.auth.AuthState
import com.pelradex.media.AudioPlayer
import com.pelradex.note.TopicStore
import com.pelradex.rec.LiveTranscriber
import com.pelradex.rec.LiveTranslator
import com.pelradex.rec.LiveUi
import com.pelradex.rec.LocalRecording
import com.pelradex.rec.Platform
import com.pelradex.rec.RecordingStore
import com.pelradex.rec.TranslateUi
import com.pelradex.rec.UploadEngine

import io.ktor.client.HttpClient

import kotlin.collections.ArrayDeque
import kotlin.time.TimeMark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

class AppController(
    internal val platform: Platform,
    fs: FileSystem = FileSystem.SYSTEM,
) {
    /**
     * A SupervisorJob keeps a failing child coroutine from cancelling the other jobs started in
     * this scope.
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
        I18n.setLang(I18n.resolve(settings.language, platform.deviceLanguage))
    }

    /**
     * Both stores share the same file system and root as the settings.
     */
    val store = RecordingStore(fs, root)
    internal val topicStore = TopicStore(fs, root)
    private var audio: AudioPlayer? = null

    private val http: HttpClient = createHttpClient()
    private val authConfigPath = root.resolve("auth-config.json")

    /** Auth client config: fetched from the API when needed and cached on disk. */
    internal val auth = Auth(
        http = http,
        store = platform.secureStore,
        fetchConfig = { api.authConfig() },
        readCache = {
            runCatching {
                // Any read or parse failure, or a config with a blank id for any of the four
                // platforms, yields null, so the cache counts as absent.
                fileSystem.source(authConfigPath).buffer().use {
                    val c = notesJson.decodeFromString(AuthConfig.serializer(), it.readUtf8())
                    c.takeIf { cfg ->
                        cfg.android.isNotBlank() && cfg.web.isNotBlank() &&
                            cfg.ios.isNotBlank() && cfg.desktop.isNotBlank()
                    }
                }
            }.getOrNull()
        },
        writeCache = { cfg ->
            runCatching {
                // Write failures are swallowed; the config simply stays uncached on disk.
                fileSystem.sink(authConfigPath).buffer().use {
                    it.writeUtf8(notesJson.encodeToString(AuthConfig.serializer(), cfg))
                }
            }
        },
        clientId = { "dev:${settings.deviceId}" },
    )
    /**
     * The email field is prefilled from the stored auth email, or left empty when there is none.
     */
    val account: StateFlow<AuthState> = auth.state

    /** Sign-in screen input state. */
    val authUi = MutableStateFlow(AuthUi(email = auth.email.orEmpty()))

    private var authPassword: String? = null

    /**
     * The base URL is passed as a lambda that reads the current settings whenever it is called, so
     * a changed baseUrl needs no new client.
     */
    internal val api = NotesApi(http, { settings.baseUrl }, tokens = auth)
    private val liveTranscriber = LiveTranscriber(http, { settings.baseUrl }, auth, scope)
    /**
     * onStatus shows the sign-in notice only for an ApiException that needs login; every other
     * error gets the consent notice.
     */
    private val translator = LiveTranslator(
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
    val engine = UploadEngine(api, store, onUploaded = { local, server ->
        // Topics saved under the local id move to the server id once uploaded.
        topicStore.move(local, server)
    })

    // ---- UI state ----
    /** Whether the login prompt was already raised; set when launching into the login screen. */
    private var loginPrompted = false
    /**
     * loginPrompted is initialized earlier in declaration order, so setting it to true here is not
     * overwritten.
     */
    val screen = MutableStateFlow<Screen>(
        if (auth.needsLogin) {
            loginPrompted = true
            Screen.Login
        } else Screen.Home
    )

    /** Screens to return to on back. */
    private val backStack = ArrayDeque<Screen>()
    val home = MutableStateFlow(HomeUi())
    val folders = MutableStateFlow<List<FolderInfo>>(emptyList())
    val recent = MutableStateFlow<List<Recording>>(emptyList())
    /**
     * Tab 0 is chosen when liveFirst is set, otherwise tab 1.
     */
    val newNote = MutableStateFlow(NewNoteUi(tab = if (settings.liveFirst) 0 else 1, kind = settings.kind))
    val search = MutableStateFlow(SearchUi())
    val me = MutableStateFlow<Me?>(null)
    val recording = MutableStateFlow<RecordingUi?>(null)
    val detail = MutableStateFlow(DetailUi())
    val player = MutableStateFlow(PlayerUi())
    val consentNeeded = MutableStateFlow(false)
    val consentBeforeRecording = MutableStateFlow<String?>(null)
    val live: StateFlow<LiveUi> = liveTranscriber.state
    val translation: StateFlow<TranslateUi> = translator.state
    val message = MutableStateFlow<String?>(null)
    /** Short-lived notice, as opposed to the [message] dialog. */
    val toast = MutableStateFlow<String?>(null)

    val local: StateFlow<List<LocalRecording>> = store.recordings

    /**
     * Returns the current instant as an ISO-8601 string.
     */
    private fun now(): String = kotlin.time.Clock.System.now().toString()

    private var askSeq = 0
    private var tickJob: Job? = null
    private var pollJob: Job? = null
    private var searchJob: Job? = null
    private var liveSummaryJob: Job? = null
    private var liveTranslateJob: Job? = null
    private var pendingContext: String? = null
    /** Monotonic mark of the current running segment; [elapsedBeforeMs] holds the time of earlier segments. */
    private var runningSince: TimeMark? = null
    private var elapsedBeforeMs = 0L
    /** A recording's server id to open once its background upload finishes, or null. */
    private var openAfterUpload: String? = null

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
}
