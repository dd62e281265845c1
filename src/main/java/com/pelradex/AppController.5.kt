/*
 * Drives password reset, sign-in follow-up, sign-out, screen navigation and the recording timer. A
 * successful reset signs in and calls afterLogin, which clears the previous user's state and
 * reloads it. signOut clears the same state and opens login. Navigation keeps the current Screen
 * in screen and a bounded history in backStack: go pushes, back pops, and showFolder resets the
 * history to Home. Every path that leaves a Detail screen stops the player first.
 */
package com.pelradex

import com.pelradex.rec.Platform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.TimeMark

// This file shows part of the AppController class. It holds the password reset, after-login and
// sign-out flows, plus the navigation stack and the recording timer. The members below are
// declared in other parts of the class and are used here:
//   internal val auth: Auth
//   val authUi: MutableStateFlow<AuthUi>
//   val home: MutableStateFlow<HomeUi>
//   val folders: MutableStateFlow<List<FolderInfo>>
//   val recent: MutableStateFlow<List<Recording>>
//   val me: MutableStateFlow<Me?>
//   val toast: MutableStateFlow<String?>
//   private fun changeSettings(change: (Settings) -> Settings)
//   fun openLogin(step: AuthStep? = null)
//   fun authGo(step: AuthStep)
//   private fun finishAuthScreen()
//   private fun authAction(email: String, block: suspend (String) -> Unit)
//   fun startRecording(kind: String, live: Boolean = true, context: String? = null)
//   fun importAudioFile(kind: String, context: String?)
//   fun sync()
//   fun refreshMe()
//   fun refreshHome(s: String? = null)
//   fun refreshFolders()
//   internal fun loadDetail(id: String, quiet: Boolean)
//   fun stopPlayer()
class AppController(
    private val platform: Platform,
) {
    /**
     * Null when no recording exists; openRecording and back read this to decide whether
     * Screen.Recording may be shown.
     */
    val recording = MutableStateFlow<RecordingUi?>(null)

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
        home.update { it.copy(remote = emptyList(), loaded = false, refreshing = false) }
        // Leaves the login screen only if it is still showing.
        if (screen.value == Screen.Login) finishAuthScreen()
        refreshHome()
        refreshMe()
        refreshFolders()
        platform.scheduleUpload()
        sync()
    }

    fun signOut() {
        // Local state is cleared only after auth.signOut returns.
        scope.launch {
            auth.signOut()
            me.value = null
            folders.value = emptyList()
            recent.value = emptyList()
            home.update { it.copy(remote = emptyList(), folder = null, loaded = true, refreshing = false) }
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
        // Also stored as lastRecKind in settings.
        changeSettings { it.copy(lastRecKind = kind) }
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

    private var elapsedBeforeMs = 0L
    private var runningSince: TimeMark? = null
    /**
     * Banked time plus the run since runningSince; when runningSince is null only the banked part
     * counts. For example, 5000 banked plus 1200 running gives 6200.
     */
    fun elapsedMs(): Long = elapsedBeforeMs + (runningSince?.elapsedNow()?.inWholeMilliseconds ?: 0)

}
