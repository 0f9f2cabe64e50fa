/*
 * Holds each screen's state as Compose mutable state, readable by the UI and written only from
 * inside the module, and runs all repository calls in viewModelScope. Construction starts a
 * version check. Only when the server's version code is not above 9 does initializeApp run, and it
 * loads news and restores the session once. Job fields keep one coroutine per concern: a new news,
 * search, profile, version-check or download request cancels the previous one, while presence is
 * skipped if it is already running. The TOTP and QGram sign-in paths end by refreshing the current
 * user and reloading news. Errors reach the UI as text through userMessage, which rethrows
 * cancellation.
 */
package net.selvaro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.selvaro.app.data.ApiException
import net.selvaro.app.data.SelvaroRepository
import net.selvaro.app.data.api.QgramExchange
import net.selvaro.app.data.api.Subscription

/**
 * Strictly greater, so equal codes need no update: latest 10 against current 9 gives true, and 9
 * against 9 gives false.
 */
fun requiresMandatoryUpdate(latestVersionCode: Long, currentVersionCode: Long): Boolean = latestVersionCode > currentVersionCode

class SelvaroViewModel(internal val repository: SelvaroRepository) : ViewModel() {
    /**
     * Starts in the checking state so the first composition already shows the version check before
     * any result arrives.
     */
    var update by mutableStateOf(UpdateUiState(checking = true)); internal set
    var session by mutableStateOf(SessionUiState()); internal set
    var auth by mutableStateOf(AuthUiState()); internal set
    var news by mutableStateOf(NewsUiState()); internal set
    var newsDetail by mutableStateOf(NewsDetailUiState()); internal set
    var aiList by mutableStateOf(AiListUiState()); internal set
    var aiChat by mutableStateOf(AiChatUiState()); internal set
    var emailVerification by mutableStateOf(EmailVerificationUiState()); internal set
    var currency by mutableStateOf(CurrencyUiState()); internal set
    var people by mutableStateOf(PeopleUiState()); internal set
    var publicProfile by mutableStateOf(PublicProfileUiState()); internal set
    var frozenContact by mutableStateOf(FrozenContactUiState()); internal set

    /**
     * Handle of the current news load; loadNews cancels it so only the newest response is written.
     */
    private var newsLoadingJob: Job? = null
    private var presenceJob: Job? = null
    /**
     * Set by startQgramPolling and cancelled by beginQgram, exchangeQgram and logout, so only one
     * poller drives auth at a time.
     */
    private var qgramPollingJob: Job? = null
    private var peopleSearchJob: Job? = null
    private var publicProfileJob: Job? = null
    private var versionCheckJob: Job? = null
    private var updateDownloadJob: Job? = null
    /**
     * Makes initializeApp run once, so a repeated successful checkForUpdate does not reload news
     * and the session again.
     */
    private var appInitialized = false
    internal companion object {
        /**
         * The QGram poll allows 300 attempts 2000 ms apart, a window of about 600 s plus request
         * time. Search input is debounced by 350 ms and cut to 80 characters.
         */
        const val PRESENCE_INTERVAL_MS = 60_000L
        const val QGRAM_POLL_INTERVAL_MS = 2_000L
        const val QGRAM_POLL_ATTEMPTS = 300
        const val SEARCH_DEBOUNCE_MS = 350L
        const val MAX_SEARCH_QUERY_LENGTH = 80
    }

    /**
     * The version check gates everything else, because news and session load only after it reports
     * ready.
     */
    init {
        checkForUpdate()
    }

    /**
     * One-shot handoff: it returns the downloaded path once per completed download, then clears
     * the flag so a recomposition cannot start the install twice. It returns null when nothing is
     * pending, and the path itself stays in state.
     */
    fun consumePendingInstall(): String? {
        if (!update.autoInstallPending) return null
        val path = update.downloadedPath
        update = update.copy(autoInstallPending = false)
        return path
    }

    /**
     * Keeps downloadedPath but clears the pending flag, so consumePendingInstall will not hand the
     * file out again.
     */
    fun reportInstallationError(message: String) {
        update = update.copy(
            error = message,
            autoInstallPending = false
        )
    }

    fun checkForUpdate() {
        // Ignored while a download runs, because the check below replaces the whole update state
        // and would drop the downloading flag and its progress.
        if (update.downloading) return
        versionCheckJob?.cancel()
        versionCheckJob = viewModelScope.launch {
            update = UpdateUiState(checking = true)
            try {
                val info = repository.appVersion()
                // The installed build is passed as currentVersionCode 9. A server code of 10 shows
                // the required-update screen, while 9 or lower marks the app ready and initializes
                // it.
                if (requiresMandatoryUpdate(info.versionCode, 9L)) {
                    update = UpdateUiState(required = true, info = info)
                } else {
                    update = UpdateUiState(ready = true, info = info)
                    initializeApp()
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                update = UpdateUiState(
                    checking = false,
                    error = "Не удалось проверить актуальность приложения. ${failure.userMessage()}"
                )
            }
        }
    }

    fun downloadUpdate(target: File) {
        val info = update.info
        // A download needs a required update with known info, and only one download may run at a
        // time.
        if (!update.required || info == null || update.downloading) return
        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch {
            update = update.copy(
                downloading = true,
                progress = 0,
                downloadedPath = null,
                autoInstallPending = false,
                error = null
            )
            try {
                val file = repository.downloadUpdate(info, target) { reportDownloadProgress(it) }
                // Success sets autoInstallPending, which consumePendingInstall later reports
                // exactly once.
                update = update.copy(
                    downloading = false,
                    progress = 100,
                    downloadedPath = file.absolutePath,
                    autoInstallPending = true,
                    error = null
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                // Failure resets progress and path so the UI offers the download again with the
                // error shown.
                update = update.copy(
                    downloading = false,
                    progress = 0,
                    downloadedPath = null,
                    autoInstallPending = false,
                    error = failure.userMessage()
                )
            }
        }
    }

    private fun initializeApp() {
        if (appInitialized) return
        appInitialized = true
        loadNews()
        restoreSession()
    }

    /**
     * When signed out it settles the session at once without launching a request; otherwise
     * refreshMe does the work.
     */
    fun restoreSession() {
        if (!repository.isSignedIn()) {
            session = SessionUiState(checking = false)
            return
        }
        refreshMe()
    }

    /**
     * Reloads the current user. Only a 401 clears the stored session; other failures keep the
     * tokens and show the error. A frozen account also starts loading the frozen-contact data
     * before the session is replaced.
     */
    fun refreshMe(): Job = viewModelScope.launch {
        if (!repository.isSignedIn()) {
            session = SessionUiState(checking = false)
            return@launch
        }
        session = session.copy(checking = true, error = null)
        runCatching { repository.me() }
            .onSuccess {
                if (it.user.freeze?.active == true) loadFrozenContact()
                // A new SessionUiState replaces the old one, which clears any earlier error.
                session = SessionUiState(checking = false, me = it)
            }
            .onFailure { failure ->
                if (failure is ApiException && failure.status == 401) {
                    repository.clearSession()
                }
                session = SessionUiState(checking = false, error = failure.userMessage())
            }
    }

    fun startPresence() {
        // A second call while the loop is alive does nothing, so there is never more than one
        // presence loop.
        if (presenceJob?.isActive == true) return
        presenceJob = viewModelScope.launch {
            while (true) {
                // The ping is skipped until the update check is ready, while signed out, and for
                // frozen accounts. The loop keeps ticking every 60 s, and its first pass runs
                // without waiting.
                val sessionIsFrozen = session.me?.user?.freeze?.active == true
                if (update.ready && repository.isSignedIn() && !sessionIsFrozen) {
                    try {
                        val presence = repository.presence()
                        // Only isOnline and lastSeen are patched, and only when a user is already
                        // loaded.
                        session.me?.let { current ->
                            session = session.copy(
                                me = current.copy(
                                    user = current.user.copy(
                                        isOnline = presence.isOnline,
                                        lastSeen = presence.lastSeen
                                    )
                                )
                            )
                        }
                    } catch (failure: ApiException) {
                        // An expired session is cleared and reported. Other ApiException codes are
                        // ignored until the next tick.
                        if (failure.status == 401) {
                            repository.clearSession()
                            session = SessionUiState(
                                checking = false,
                                error = "Сессия истекла. Войдите снова."
                            )
                        }
                    }
                }
                delay(PRESENCE_INTERVAL_MS)
            }
        }
    }

    fun stopPresence() {
        presenceJob?.cancel()
        // Clearing the handle lets startPresence start a new loop later.
        presenceJob = null
    }

    /**
     * Runs its requests one after another: admins, then the first contact thread, fetched in full
     * only if one exists. Success replaces the whole state; any failure keeps the earlier admin
     * and thread and adds the error.
     */
    fun loadFrozenContact(): Job = viewModelScope.launch {
        if (!repository.isSignedIn()) return@launch
        frozenContact = frozenContact.copy(loading = true)
        runCatching {
            val admins = repository.contactAdmins()
            val thread = repository.contactThreads().items.firstOrNull()?.let {
                repository.contactThread(it.id)
            }
            FrozenContactUiState(
                admin = admins.admins.firstOrNull(),
                thread = thread
            )
        }
            .onSuccess { frozenContact = it }
            .onFailure {
                frozenContact = frozenContact.copy(
                    loading = false,
                    error = it.userMessage()
                )
            }
    }

    fun sendFrozenAppeal(body: String): Job = viewModelScope.launch { runFrozenAppeal(body) }

    fun login(username: String, password: String): Job = viewModelScope.launch { runLogin(username, password) }

    fun register(
        username: String,
        email: String,
        password: String,
        referralCode: String
    ): Job = viewModelScope.launch { runRegister(username, password, email, referralCode) }

    /**
     * Needs a pending TOTP challenge and checks only the length: "12345" is rejected here, while
     * six characters of any kind go to the server.
     */
    fun confirmTotp(code: String): Job = viewModelScope.launch {
        val challenge = auth.totpChallenge ?: return@launch
        if (code.length != 6) {
            auth = auth.copy(error = "Введите шестизначный код.")
            return@launch
        }
        auth = auth.copy(loading = true, error = null)
        runCatching { repository.confirmTotp(challenge, code) }
            .onSuccess {
                repository.acceptAuth(it)
                // A fresh AuthUiState drops the challenge, so the TOTP step ends once it succeeds.
                auth = AuthUiState(notice = "Двухфакторная проверка пройдена.")
                refreshMe()
                loadNews(refresh = true)
            }
            .onFailure { auth = auth.copy(loading = false, error = it.userMessage()) }
    }

    /**
     * Cancels any earlier poller, gets a flow, shows the waiting notice, opens the authorize URL
     * through the caller's callback, then polls with the flow token. Any failure clears the
     * waiting flag.
     */
    fun beginQgram(intent: String, openUrl: (String) -> Unit): Job = viewModelScope.launch {
        qgramPollingJob?.cancel()
        auth = auth.copy(loading = true, error = null)
        runCatching {
            val flow = repository.qgramFlow(intent)
            auth = AuthUiState(
                qgramWaiting = true,
                notice = "Завершите вход в QGram и вернитесь в приложение."
            )
            openUrl(flow.authorizeUrl)
            startQgramPolling(flow.flowToken)
        }
            .onFailure {
                auth = auth.copy(
                    loading = false,
                    qgramWaiting = false,
                    error = it.userMessage()
                )
            }
    }

    fun exchangeQgram(code: String, status: String?): Job = viewModelScope.launch {
        // Replacing auth drops qgramWaiting while the code from the return link is exchanged.
        auth = AuthUiState(loading = true)
        runCatching {
            val result = repository.exchangeQgram(code)
            qgramPollingJob?.cancel()
            finishQgram(result, status)
        }
            .onFailure {
                // If the code is rejected as invalid_exchange_code while the poller is still
                // running, only the spinner stops and the poller is left to finish the sign-in.
                // Otherwise polling stops and the error is shown.
                if (it is ApiException && it.code == "invalid_exchange_code" && qgramPollingJob?.isActive == true) {
                    auth = auth.copy(loading = false)
                } else {
                    qgramPollingJob?.cancel()
                    auth = AuthUiState(error = it.userMessage())
                }
            }
    }

    private fun startQgramPolling(flowToken: String) {
        qgramPollingJob = viewModelScope.launch {
            // Each attempt waits 2 s first. A result that is no longer pending ends polling
            // through finishQgram, whose failure becomes the error.
            repeat(QGRAM_POLL_ATTEMPTS) {
                delay(QGRAM_POLL_INTERVAL_MS)
                try {
                    val exchange = repository.pollQgram(flowToken)
                    if (!exchange.pending) {
                        runCatching {
                            finishQgram(exchange, exchange.resultStatus)
                        }.onFailure {
                            auth = AuthUiState(error = it.userMessage())
                        }
                        return@launch
                    }
                } catch (failure: ApiException) {
                    // Network errors are retried on the next attempt; anything else ends the flow.
                    if (failure.code != "network_error") {
                        auth = AuthUiState(error = failure.message)
                        return@launch
                    }
                }
            }
            // Reached only after all 300 attempts came back pending or failed with network_error.
            auth = AuthUiState(
                error = "Время входа через QGram истекло. Попробуйте ещё раз."
            )
        }
    }

    private fun finishQgram(exchange: QgramExchange, status: String?) {
        // Sign-in counts only with resultStatus "success" and an access token. Otherwise it throws
        // for the caller's handler: the status "cancelled_or_failed" gives the cancelled message,
        // and any other status gives the not-confirmed message.
        if (exchange.resultStatus != "success" || exchange.accessToken == null) {
            throw ApiException(
                if (status == "cancelled_or_failed") "Вход через QGram отменён."
                else "QGram не подтвердил вход."
            )
        }
        repository.acceptQgram(exchange)
        auth = AuthUiState(notice = "Вход через QGram выполнен.")
        refreshMe()
        loadNews(refresh = true)
    }

    /**
     * Stops QGram polling, signs out, and resets the per-user states. News is reloaded for the
     * signed-out view. News detail, people and public profile state are left as they are.
     */
    fun logout(): Job = viewModelScope.launch {
        qgramPollingJob?.cancel()
        repository.logout()
        session = SessionUiState(checking = false)
        auth = AuthUiState()
        aiList = AiListUiState()
        aiChat = AiChatUiState()
        emailVerification = EmailVerificationUiState()
        currency = CurrencyUiState()
        frozenContact = FrozenContactUiState()
        loadNews(refresh = true)
    }
    fun clearAuthFeedback() {
        // Clears messages but keeps the TOTP challenge, so the code can still be entered.
        auth = AuthUiState(totpChallenge = auth.totpChallenge)
    }

    fun loadPeople() {
        // Searches only before the first result arrives, so returning to the screen keeps earlier
        // results.
        if (!people.initialized) searchPeople(people.query, immediate = true)
    }

    fun updatePeopleQuery(query: String) {
        // The query is stored before searching because runPeopleSearch drops results whose query
        // no longer matches people.query.
        val normalized = query.take(MAX_SEARCH_QUERY_LENGTH)
        people = people.copy(
            query = normalized,
            error = null
        )
        searchPeople(normalized, immediate = false)
    }

    fun refreshPeople() {
        searchPeople(people.query, immediate = true)
    }

    private fun searchPeople(query: String, immediate: Boolean) {
        // Cancelling the earlier job during its debounce delay drops superseded keystrokes: typing
        // "ab" then "abc" within 350 ms sends only "abc".
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch { runPeopleSearch(immediate, query) }
    }

    fun loadPublicProfile(userId: Long) {
        publicProfileJob?.cancel()
        publicProfileJob = viewModelScope.launch {
            // Cached data is reused only for the same user id, shown as a refresh; another id
            // starts an empty load.
            val cached = publicProfile.takeIf { it.userId == userId }?.data
            publicProfile = PublicProfileUiState(
                userId = userId,
                loading = cached == null,
                refreshing = cached != null,
                data = cached
            )
            runCatching { repository.user(userId) }
                .onSuccess {
                    publicProfile = PublicProfileUiState(
                        userId = userId,
                        loading = false,
                        data = it
                    )
                }
                .onFailure {
                    // On failure the cached profile stays visible next to the error.
                    publicProfile = publicProfile.copy(
                        loading = false,
                        refreshing = false,
                        error = it.userMessage()
                    )
                }
        }
    }

    fun togglePublicProfileFollow(userId: Long): Job = viewModelScope.launch {
        // Requires a signed-in session and allows one follow request at a time.
        if (!session.signedIn || publicProfile.actionLoading) return@launch
        publicProfile = publicProfile.copy(actionLoading = true, error = null)
        runCatching { repository.followUser(userId) }
            .onSuccess { response ->
                val data = publicProfile.data
                // The following flag and follower count from the response are patched into the
                // loaded profile; if no profile data is loaded, data stays null.
                val profileData = data?.copy(
                    viewerFollows = response.following,
                    stats = data.stats.copy(followersCount = response.followersCount)
                )
                publicProfile = publicProfile.copy(
                    actionLoading = false,
                    data = profileData
                )
            }
            .onFailure {
                publicProfile = publicProfile.copy(
                    actionLoading = false,
                    error = it.userMessage()
                )
            }
    }
    fun loadNews(refresh: Boolean = false) {
        // Only the newest load can write the state. The spinner shows only when there are no
        // items, and refreshing needs both refresh and existing items. A first load sets loading,
        // a pull with items sets refreshing, and a default call with items reloads silently.
        // Failure keeps the old page.
        newsLoadingJob?.cancel(); newsLoadingJob = viewModelScope.launch {
            news = news.copy(
                loading = news.page.items.isEmpty(),
                refreshing = refresh && news.page.items.isNotEmpty(),
                error = null
            )
            runCatching { repository.news() }
                .onSuccess { news = news.copy(loading = false, refreshing = false, page = it) }
                .onFailure {
                    news = news.copy(
                        loading = false,
                        refreshing = false,
                        error = it.userMessage()
                    )
                }
        }
    }

    /**
     * Starts from an empty loading state, so the previous article's data is cleared first.
     */
    fun loadNewsDetail(id: Long): Job = viewModelScope.launch {
        newsDetail = NewsDetailUiState(loading = true)
        runCatching { repository.newsDetail(id) }
            .onSuccess { newsDetail = NewsDetailUiState(loading = false, data = it) }
            .onFailure { newsDetail = NewsDetailUiState(loading = false, error = it.userMessage()) }
    }

    fun toggleNewsLike(id: Long): Job = viewModelScope.launch {
        newsDetail = newsDetail.copy(actionLoading = true, error = null)
        // The like response is discarded and the detail is fetched again, then the list is
        // refreshed so its counts match.
        runCatching {
            repository.likeNews(id)
            repository.newsDetail(id)
        }
            .onSuccess {
                newsDetail = newsDetail.copy(actionLoading = false, data = it)
                loadNews(refresh = true)
            }
            .onFailure {
                newsDetail = newsDetail.copy(
                    actionLoading = false,
                    error = it.userMessage()
                )
            }
    }

    fun toggleCommentLike(newsId: Long, commentId: Long): Job = viewModelScope.launch {
        // Comment actions do not set actionLoading; errors appear next to the kept data.
        runCatching {
            repository.likeComment(commentId)
            repository.newsDetail(newsId)
        }.onSuccess {
            newsDetail = newsDetail.copy(data = it, error = null)
        }.onFailure {
            newsDetail = newsDetail.copy(error = it.userMessage())
        }
    }

    fun addComment(newsId: Long, text: String, parentId: Long? = null): Job = viewModelScope.launch {
        // Text is trimmed and blank input sends nothing.
        val clean = text.trim()
        if (clean.isBlank()) return@launch
        newsDetail = newsDetail.copy(actionLoading = true, error = null)
        runCatching { repository.addComment(newsId, clean, parentId) }
            .onSuccess {
                val detail = repository.newsDetail(newsId)
                // A fresh state clears actionLoading and error together after the comment is
                // added.
                newsDetail = NewsDetailUiState(loading = false, data = detail)
                loadNews(refresh = true)
            }
            .onFailure { newsDetail = newsDetail.copy(actionLoading = false, error = it.userMessage()) }
    }

    fun deleteComment(newsId: Long, commentId: Long): Job = viewModelScope.launch {
        runCatching {
            repository.deleteComment(commentId)
            repository.newsDetail(newsId)
        }.onSuccess {
            newsDetail = newsDetail.copy(data = it, error = null)
        }.onFailure {
            newsDetail = newsDetail.copy(error = it.userMessage())
        }
    }

    fun loadAiChats(): Job = viewModelScope.launch {
        // Does nothing when signed out. Failure replaces the whole state, so the earlier list is
        // dropped.
        if (!session.signedIn) return@launch
        aiList = aiList.copy(loading = true, error = null)
        runCatching { repository.aiChats() }
            .onSuccess { aiList = AiListUiState(data = it) }
            .onFailure { aiList = AiListUiState(error = it.userMessage()) }
    }

    fun createAiChat(openChat: (Long) -> Unit): Job = viewModelScope.launch {
        aiList = aiList.copy(creating = true, error = null)
        runCatching { repository.createAiChat() }
            .onSuccess {
                // loadAiChats runs in its own coroutine, so the new chat opens without waiting for
                // the list.
                aiList = aiList.copy(creating = false)
                loadAiChats()
                openChat(it.chat.id)
            }
            .onFailure { aiList = aiList.copy(creating = false, error = it.userMessage()) }
    }

    fun loadAiChat(id: Long): Job = viewModelScope.launch {
        aiChat = AiChatUiState(loading = true)
        runCatching { repository.aiChat(id) }
            .onSuccess { aiChat = AiChatUiState(data = it) }
            .onFailure { aiChat = AiChatUiState(error = it.userMessage()) }
    }

    fun sendAiMessage(id: Long, text: String): Job = viewModelScope.launch { runAiMessage(text.trim(), id) }

    fun sendVerification(): Job = viewModelScope.launch {
        // Sends to the current user's pending email, which may be null when no user is loaded.
        emailVerification = EmailVerificationUiState(loading = true)
        runCatching { repository.sendVerification(session.me?.user?.emailPending) }
            .onSuccess {
                emailVerification = EmailVerificationUiState(
                    sent = true,
                    message = "Код отправлен на почту."
                )
            }
            .onFailure { emailVerification = EmailVerificationUiState(error = it.userMessage()) }
    }

    fun confirmEmail(code: String): Job = viewModelScope.launch {
        val clean = code.trim()
        // Exactly six digits after trimming: " 123456 " passes, while "12a456" and "1234567" are
        // rejected without a request.
        if (clean.length != 6 || clean.any { !it.isDigit() }) {
            emailVerification = emailVerification.copy(error = "Введите шестизначный код.")
            return@launch
        }
        emailVerification = emailVerification.copy(loading = true, error = null, message = null)
        runCatching { repository.confirmVerification(clean) }
            .onSuccess {
                if (it.confirmed) {
                    emailVerification = EmailVerificationUiState()
                    refreshMe()
                } else {
                    // An unconfirmed answer shows the server's text, or a default when it gives
                    // none.
                    emailVerification = EmailVerificationUiState(error = it.error ?: "Код неверный.")
                }
            }
            .onFailure { emailVerification = EmailVerificationUiState(error = it.userMessage()) }
    }

    fun loadCurrency(): Job = viewModelScope.launch {
        if (!session.signedIn) return@launch
        // The spinner shows only before the first data arrives, and success replaces the state,
        // clearing notice and buyingProductId.
        currency = currency.copy(loading = currency.data == null, error = null)
        runCatching { repository.currencyProducts() }
            .onSuccess { currency = CurrencyUiState(data = it) }
            .onFailure { currency = currency.copy(loading = false, error = it.userMessage()) }
    }

    fun buyCurrencyProduct(productId: String): Job = viewModelScope.launch {
        // Only one purchase can run at a time, tracked by the product id being bought.
        if (currency.buyingProductId != null) return@launch
        currency = currency.copy(buyingProductId = productId, error = null, notice = null)
        runCatching { repository.buyCurrencyProduct(productId) }
            .onSuccess { purchase ->
                currency = CurrencyUiState(
                    data = currency.data?.copy(
                        balance = purchase.wallet.jstarsBalance,
                        purchasedJtokens = purchase.wallet.purchasedJtokens,
                        subscription = purchase.wallet.paidPlan?.let {
                            // The plan "plus" gets the badge "Plus" and any other plan gets "Go".
                            // With no paid plan the previous subscription is kept, and with no
                            // loaded data, data stays null.
                            Subscription(
                                plan = it,
                                badge = if (it == "plus") "Plus" else "Go",
                                until = purchase.wallet.paidUntil
                            )
                        } ?: currency.data?.subscription
                    ),
                    notice = "${purchase.product.title} успешно куплен."
                )
                // The user and AI chats are reloaded because the purchase changes the wallet and
                // plan they show.
                refreshMe()
                loadAiChats()
            }
            .onFailure { currency = currency.copy(buyingProductId = null, error = it.userMessage()) }
    }

    internal fun Throwable.userMessage(): String {
        // Throws cancellation back, because runCatching and Throwable catches would otherwise turn
        // a cancelled job into an error message.
        if (this is CancellationException) throw this
        // A null or blank message falls back to the generic text.
        return message?.takeIf { it.isNotBlank() }
            ?: "Произошла непредвиденная ошибка. Попробуйте снова."
    }

    /**
     * Builds SelvaroViewModel for any requested class; the cast holds only when that is the class
     * asked for.
     */
    class Factory(
        private val repository: SelvaroRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SelvaroViewModel(repository) as T
    }
}
