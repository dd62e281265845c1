/*
 * Turns UI actions into NotesApi calls that run on one main-thread coroutine scope, and publishes
 * the results through state flows that the UI observes. The home listing, the profile in me,
 * errors in message and confirmations in toast are separate flows, so each request updates only
 * its own flow. Settings can be read from outside but are only replaced within the class. The
 * listing request records the folder it was made for before it starts, so that a reply arriving
 * after the folder changes is not applied.
 */
package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.Me
import com.pelradex.api.NotesApi
import com.pelradex.api.needsLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Part of the AppController class: refreshing the signed-in user, the developer
// menu toggle, the document language change, saving vocabulary and refreshing
// the home listing.
// Members used here but declared elsewhere in the class:
//   fun changeSettings(change: (Settings) -> Settings)
//   fun sync()
class AppController(private val ctx: Context, internal val auth: Auth) {
    internal val api = NotesApi(ctx, auth)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and the later
     * launches. Main.immediate starts launched code at once when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var settings: Settings = Settings.load(ctx)
        private set
    val home = MutableStateFlow(HomeUi())
    val me = MutableStateFlow<Me?>(null)
    val message = MutableStateFlow<String?>(null)

    /** Short confirmation messages, e.g. after saving. */
    val toast = MutableStateFlow<String?>(null)

    fun refreshMe() {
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
                            current.copy(items = fresh, loaded = true, loadFailed = false)
                        }
                    }
                }
                .onFailure { error ->
                    // A session that needs sign-in shows an empty list instead of an error.
                    val apiError = error as? ApiException
                    if (apiError != null && apiError.needsLogin) {
                        home.update { it.copy(items = emptyList(), loaded = true, loadFailed = false) }
                        return@onFailure
                    }
                    // Items are left unchanged, so the old list stays visible along with the
                    // failure flag.
                    home.update { it.copy(loaded = true, loadFailed = true) }
                }
        }
    }

    /** Starts a sync and waits for the list to reload. */
    suspend fun pullRefresh() {
        sync()
        // join suspends until the listing request and its state update finish.
        refreshHome().join()
    }
}
