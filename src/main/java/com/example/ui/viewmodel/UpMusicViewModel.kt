/*
 * Gathers the music repository, playback, panel session, subscription, audio effects, cast,
 * gesture and search-history sources into a single view model of StateFlows for the UI. Plain
 * mutable flows hold UI-only state such as the status message, search query, filter, library tab,
 * live radio, artist profile and plan checkout. Derived states (home, library, listener stats)
 * merge many repository flows with combine, compute off the main thread, and stay shared while
 * subscribed. The init block registers cloud-sync callbacks and then runs startup work in a fixed
 * order. Further coroutines forward gesture feedback, keep the selected plan valid and sync
 * whenever the user logs in.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.data.offline.DownloadTrackOutcome
import com.example.data.panel.ClientAuthState
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.CloudLikeTargetType
import com.example.data.panel.CloudPlaybackResumeState
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelArtistProfile
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelJsonParser
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.PanelSyncUiState
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.SubscriptionExpiryReminderManager
import com.example.data.repository.MusicRepository
import com.example.data.search.SearchHistoryStore
import com.example.data.stats.ListeningStatsStore
import com.example.playback.AudioEffectsEngine
import com.example.playback.EqPreset
import com.example.playback.GestureControlEngine
import com.example.playback.GestureMath
import com.example.playback.NormalizationLevel
import com.example.playback.PlaybackController
import com.example.playback.ShakeSensitivity
import com.example.playback.cast.CastAndRouteCoordinator
import com.example.playback.cast.CastPlaybackUiState
import com.example.playback.cast.OutputDeviceItem
import com.example.ui.components.PlanCheckoutUiState
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import retrofit2.HttpException

class UpMusicViewModel(
    internal val repository: MusicRepository,
    val playbackController: PlaybackController,
    val panelClientSessionManager: PanelClientSessionManager,
    val subscriptionExpiryReminderManager: SubscriptionExpiryReminderManager,
    val audioEffectsEngine: AudioEffectsEngine,
    private val listeningStatsStore: ListeningStatsStore,
    val castCoordinator: CastAndRouteCoordinator,
    private val gestureControlEngine: GestureControlEngine,
    private val searchHistoryStore: SearchHistoryStore
) : ViewModel() {

    companion object {
        private const val LIVE_RADIO_PAGE_LIMIT = 40
        private const val LIVE_RADIO_SEARCH_DEBOUNCE_MS = 320L
        /**
         * Matches any run of one or more whitespace characters, so a run can be collapsed to one
         * separator.
         */
        internal val MULTI_SPACE_REGEX = Regex("\\s+")
        private var listenerOwner: UpMusicViewModel? = null
    }

    // Statuses
    internal val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage = _statusMessage.asStateFlow()

    private val _panelState = MutableStateFlow(PanelSyncUiState())
    val panelState = _panelState.asStateFlow()

    private val _dismissedOptionalUpdateKey = MutableStateFlow<String?>(null)
    val dismissedOptionalUpdateKey = _dismissedOptionalUpdateKey.asStateFlow()

    // Search
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()
    val searchHistory = searchHistoryStore.history

    private val _searchFilter = MutableStateFlow(SearchFilter.ALL)
    val searchFilter = _searchFilter.asStateFlow()

    // Library
    private val _libraryTab = MutableStateFlow(LibraryTab.PLAYLISTS)
    val libraryTab = _libraryTab.asStateFlow()

    /**
     * Seeded synchronously from the repository's current values so the first frame already shows
     * radios; totalPublished starts equal to total because no search filter has been applied
     * yet.
     */
    private val _liveRadiosState = MutableStateFlow(
        LiveRadiosUiState(
            stations = repository.panelLiveRadios.value,
            states = repository.panelLiveRadioStates.value,
            genres = repository.panelLiveRadioGenres.value,
            total = repository.panelLiveRadiosTotalCount.value.toInt(),
            totalPublished = repository.panelLiveRadiosTotalCount.value.toInt()
        )
    )
    val liveRadiosState = _liveRadiosState.asStateFlow()
    private var liveRadiosFetchJob: Job? = null
    private var liveRadiosSearchDebounceJob: Job? = null
    private var artistProfileFetchJob: Job? = null
    private var orderPollingJob: Job? = null
    private var plansFetchJob: Job? = null

    private val _artistProfileState = MutableStateFlow(ArtistProfileUiState())
    val artistProfileState = _artistProfileState.asStateFlow()

    /**
     * The initial selection comes from pickDefaultPlanId over the plans already cached, before the
     * panelPlans collector in init runs.
     */
    internal val _planCheckoutState = MutableStateFlow(
        PlanCheckoutUiState(
            plans = repository.panelPlans.value,
            selectedPlanId = pickDefaultPlanId(repository.panelPlans.value)
        )
    )
    val planCheckoutState = _planCheckoutState.asStateFlow()

    val playbackState = playbackController.state
    val playbackProgress = playbackController.progressState
    val audioEffectsState = audioEffectsEngine.state
    val castState = castCoordinator.state
    val gestureSettings = gestureControlEngine.settings
    val clientAuthState = panelClientSessionManager.authState

    // Subscription Reminder State
    val subscriptionExpiryState = subscriptionExpiryReminderManager.uiState

    // FLOWS for Reactive UI
    val cloudLikesState = repository.cloudLikesState
    val downloadedTrackIds = repository.downloadedTrackIds
    val activeDownloads = repository.activeDownloads
    val vaultUsedBytes = repository.vaultUsedBytes
    val vaultMaxBytes = repository.vaultMaxBytes
    /**
     * Turns the favorite track list into a set of ids for quick membership checks;
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief gap such as a configuration change does not restart it, and the set is
     * empty until the first emission.
     */
    val favoriteTrackIds = repository.favoriteTracks.map { list -> list.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val playlistSummaries = repository.playlistSummaries
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The array form of combine is used because eleven flows exceed the typed overloads, so each
     * arr index must match the order listed here; inserting a flow shifts every later index, and a
     * hard cast on a wrong index throws ClassCastException.
     */
    val homeState: StateFlow<HomeUiState> = HomeUiStateFlow(
        arrayOf(
            repository.trackCount,
            repository.favoriteCount,
            repository.homeRecentTracks,
            repository.recentlyPlayed,
            repository.homeAlbums,
            repository.playlistSummaries,
            _panelState,
            repository.panelHomeFeed,
            repository.panelRadios,
            repository.panelLiveRadios,
            repository.panelLiveRadiosTotalCount
        ),
        this
    ).flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeUiState())

    init {
        // Repository callbacks feed cloud changes back in: synced preferences go to the effects
        // engine and the player, and a synced resume state to the player, which decides whether
        // it applies. Both listeners launch in `viewModelScope`, so callbacks that arrive after
        // the view model is cleared never run.
        // Cloud callbacks may arrive off the main thread; state is applied on the main dispatcher.
        listenerOwner = this
        repository.setCloudSyncCallbacks(
            onPreferences = { cloudPrefs: CloudLibraryPreferences ->
                viewModelScope.launch(Dispatchers.Main.immediate) {
                    CloudPreferencesApplier(cloudPrefs, this@UpMusicViewModel).run()
                }
            },
            onPlaybackResume = { resumeState: CloudPlaybackResumeState ->
                viewModelScope.launch(Dispatchers.Main.immediate) {
                    CloudResumeRestorer(this@UpMusicViewModel, resumeState).run()
                }
            }
        )
        // The steps run one after another in one coroutine: legacy tracks are purged and the
        // offline vault reconciled before the session is checked with a forced refresh, and only a
        // session check returning true leads to the catalog sync, library sync and heartbeat.
        viewModelScope.launch {
            repository.purgeLegacyNonPanelTracksIfNeeded()
            repository.reconcileOfflineVault()
            if (panelClientSessionManager.checkSessionStatus(force = true)) {
                syncPanelCatalog(showToastOnSuccess = false, forceRefresh = false)
                syncCloudLibraryInBackground(forceFull = false)
                panelClientSessionManager.sendHeartbeat(false)
            }
        }
        viewModelScope.launch {
            // Every gesture feedback from the playback controller becomes the status message, for
            // as long as viewModelScope lives.
            playbackController.gestureFeedback.collect(StatusMessageCollector(this@UpMusicViewModel))
        }
        viewModelScope.launch {
            // When a new plan list arrives, the current selection is kept only if its id is still
            // in the list; otherwise pickDefaultPlanId chooses again. For example, a selected "b"
            // with new plans [a, c] falls back to the default of [a, c].
            repository.panelPlans.collect(PlanCheckoutCollector(this@UpMusicViewModel))
        }

        viewModelScope.launch {
            panelClientSessionManager.authState.collect(AuthStateCollector(this, this@UpMusicViewModel))
        }
    }

    /**
     * Merges seven flows by array index, as in homeState, and also groups the tracks into album
     * and artist summaries. vaultMaxBytes is read from the repository on each emission instead of
     * being combined.
     */
    val libraryState: StateFlow<LibraryUiState> = LibraryStateFlow(
        arrayOf(
            repository.allTracks,
            repository.favoriteTracks,
            repository.recentlyPlayed,
            repository.playlistsWithTracks,
            _statusMessage,
            repository.downloadedTrackIds,
            repository.vaultUsedBytes
        ),
        this
    ).flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LibraryUiState(vaultMaxBytes = repository.vaultMaxBytes))

    /**
     * downloadedCount is the size of the downloaded id set, so it follows every download or
     * removal; the other fields are passed through in the order of the combined flows.
     */
    val listenerStatsState: StateFlow<ListenerStatsUiState> = ListenerStatsFlow(
        arrayOf(
            listeningStatsStore.stats,
            repository.totalTrackPlays,
            repository.favoriteCount,
            repository.downloadedTrackIds,
            repository.topArtists,
            repository.topGenres,
            repository.mostPlayedTracks,
            repository.recentlyPlayed
        )
    ).flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ListenerStatsUiState())

    /**
     * Runs asynchronously and does nothing visible on failure; only a successful activation posts
     * a message.
     */
    fun activateClientWithCode(code: String) {
        viewModelScope.launch {
            // Only the first component of the result is taken, as the success flag.
            val (activated) = panelClientSessionManager.activateWithCode(code)
            if (activated) {
                _statusMessage.value = "Aplicativo ativado com sucesso!"
                // Follow-up work runs in sequence inside the same coroutine: the catalog sync,
                // then the cloud library sync, then the heartbeat.
                syncPanelCatalog(false, false)
                syncCloudLibraryInBackground(true)
                panelClientSessionManager.sendHeartbeat(false)
            }
        }
    }

    /**
     * Fire-and-forget: the outcome is not read here, so any feedback must come from the session
     * manager's own state.
     */
    fun sendRegistrationEmailCode(name: String, email: String) {
        viewModelScope.launch {
            panelClientSessionManager.requestEmailVerificationCode(name, email)
        }
    }

    /**
     * Called synchronously, with no coroutine, unlike the other session actions.
     */
    fun resetRegistrationEmailVerification() {
        panelClientSessionManager.resetEmailVerificationStep()
    }

    /**
     * Every field except `name` defaults to empty, so a caller passes only the contact details it
     * collected.
     */
    fun registerNewClient(
        name: String,
        email: String = "",
        phone: String = "",
        partnerCode: String = "",
        verificationCode: String = ""
    ) {
        viewModelScope.launch {
            // On success this runs the same follow-up sequence as activation but posts no status
            // message.
            val (registered) = panelClientSessionManager.registerClient(
                name,
                email,
                phone,
                partnerCode,
                verificationCode
            )
            if (registered) {
                syncPanelCatalog(false, false)
                syncCloudLibraryInBackground(true)
                panelClientSessionManager.sendHeartbeat(false)
            }
        }
    }

    /**
     * The defaults force a status check and suppress the success message. For example,
     * `refreshClientStatus(showToast = true)` does a forced check and then reports success.
     */
    fun refreshClientStatus(force: Boolean = true, showToast: Boolean = false) {
        viewModelScope.launch {
            // An inactive session stops here, so neither sync runs and no message is posted.
            val active = panelClientSessionManager.checkSessionStatus(force)
            if (!active) return@launch
            // A full catalog sync runs once; afterwards only the feeds are refreshed.
            if (!_panelState.value.hasSyncedOnce) {
                syncPanelCatalog(false, false)
            } else {
                repository.refreshHomeFeed()
                repository.refreshRadios()
                repository.refreshLiveRadios()
            }
            // Runs after either branch, so the cloud library is synced on every successful check,
            // here with `false` instead of the `true` used after sign-in.
            syncCloudLibraryInBackground(false)
            if (showToast) {
                // Set only after the syncs above have been called, so the message follows the
                // refresh work.
                _statusMessage.value = "Acesso ativo e verificado!"
            }
        }
    }

    /**
     * The four steps run one after another in a single coroutine, so the session logout comes only
     * after playback, the cloud library and search history are cleared. If an earlier step throws,
     * the later steps do not run.
     */
    fun logoutClient() {
        viewModelScope.launch {
            playbackController.clearSession()
            repository.clearCloudLibraryOnLogout()
            searchHistoryStore.clearAll()
            panelClientSessionManager.logout()
        }
    }

    fun switchToCodeEntry() {
        panelClientSessionManager.switchToCodeEntry()
    }

    fun dismissRegistrationCodeModal() {
        panelClientSessionManager.dismissRegistrationCodeModal()
    }

    fun clearClientAuthError() {
        panelClientSessionManager.clearAuthError()
    }

    fun dismissExpiryBannerForToday() {
        subscriptionExpiryReminderManager.dismissHomeBannerForToday()
    }

    fun refreshExpiryBannerVisibility() {
        subscriptionExpiryReminderManager.refreshDailyVisibility()
    }

    fun openPlansCheckoutSheet(prefillActivationCode: String? = null) {
        // Only a full 8-digit prefill is used; otherwise the session's activation code is taken.
        val cleanPrefill = prefillActivationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
        val sessionCode = panelClientSessionManager.currentActivationCode()
        val codeForCatalog = cleanPrefill ?: sessionCode.orEmpty()
        orderPollingJob?.cancel()

        _planCheckoutState.update { state ->
            val catalog = repository.panelPlansCatalog.value
            // Plans come from the cached catalog first, then from the repository's plain plan
            // list, then from whatever the sheet showed last time, so the sheet has content before
            // the refresh returns.
            val plans = catalog.plans.ifEmpty { repository.panelPlans.value.ifEmpty { state.plans } }
            // The current selection is kept only while a plan with that id still exists in the
            // list.
            val selectedId = if (plans.any { it.id == state.selectedPlanId }) state.selectedPlanId else pickDefaultPlanId(plans)
            // Progress flags, messages and errors are reset so that nothing left over from an
            // earlier opening of the sheet is shown.
            state.copy(
                isVisible = true,
                plansCatalog = catalog,
                plans = plans,
                selectedPlanId = selectedId,
                activationCodeToRenew = codeForCatalog,
                isBindingPartner = false,
                partnerBindSuccessMessage = null,
                isGeneratingCheckout = false,
                isPollingOrder = false,
                isCheckingOrderNow = false,
                errorMessage = null
            )
        }

        // Replaces the cached plans with fresh ones for the chosen code.
        refreshCheckoutPlans()
    }

    fun closePlansCheckoutSheet() {
        orderPollingJob?.cancel()
        orderPollingJob = null
        _planCheckoutState.update { it.copy(isVisible = false, isBindingPartner = false, isGeneratingCheckout = false, isPollingOrder = false, isCheckingOrderNow = false) }
    }

    fun refreshCheckoutPlans() {
        // Cancelling the earlier job keeps a slower, older response from overwriting a newer one.
        plansFetchJob?.cancel()
        plansFetchJob = viewModelScope.launch {
            _planCheckoutState.update { it.copy(isLoadingPlans = true, errorMessage = null) }
            // A partly typed code, such as "1234", is never sent; the session's code is used in
            // its place.
            val code = _planCheckoutState.value.normalizedCodeToRenew.takeIf { it.length == 8 }
                ?: panelClientSessionManager.currentActivationCode()
            val token = panelClientSessionManager.currentBearerToken()
            val catalog = repository.refreshPlansCatalog(code, token)
            val plans = catalog.plans
            // The selection is checked again because the fetched list can differ from the cached
            // one.
            _planCheckoutState.update { state ->
                state.copy(
                    isLoadingPlans = false,
                    plansCatalog = catalog,
                    plans = plans,
                    selectedPlanId = if (plans.any { it.id == state.selectedPlanId }) state.selectedPlanId else pickDefaultPlanId(plans)
                )
            }
        }
    }

    fun selectCheckoutPlan(planId: String) {
        _planCheckoutState.update { it.copy(selectedPlanId = planId, errorMessage = null) }
    }

    fun selectCheckoutPaymentMethod(method: PlanPaymentMethod) {
        _planCheckoutState.update { it.copy(selectedPaymentMethod = method, errorMessage = null) }
    }

    fun updateCheckoutActivationCode(code: String) {
        // For example, "12a34567890" becomes "12345678": letters are dropped and anything past
        // eight digits is cut off.
        val cleanCode = code.filter { it.isDigit() }.take(8)
        // This is computed before the update, so plans are refetched only when a full eight-digit
        // code differs from the one already stored.
        val changed = _planCheckoutState.value.normalizedCodeToRenew != cleanCode
        _planCheckoutState.update {
            it.copy(
                activationCodeToRenew = cleanCode,
                errorMessage = null
            )
        }
        if (cleanCode.length == 8 && changed) {
            refreshCheckoutPlans()
        }
    }

    fun updateCheckoutPartnerCodeInput(partnerCode: String) {
        _planCheckoutState.update { it.copy(partnerCodeInput = partnerCode, errorMessage = null) }
    }

    fun submitCheckoutBindPartner() {
        val state = _planCheckoutState.value
        // Returns while a bind is already marked as running.
        if (state.isBindingPartner) return
        val cleanInput = state.partnerCodeInput.trim()
        // Blank input sets an error in the state and makes no network call.
        if (cleanInput.isEmpty()) {
            _planCheckoutState.update { it.copy(errorMessage = "Digite o C\u00f3digo da Franquia/Revendedor (ou digite OFICIAL).") }
            return
        }
        // The code is fixed here, before launching, using the same eight-digit rule as the plans
        // refresh.
        val code = state.normalizedCodeToRenew.takeIf { it.length == 8 } ?: panelClientSessionManager.currentActivationCode()
        viewModelScope.launch {
            _planCheckoutState.update { it.copy(isBindingPartner = true, partnerBindSuccessMessage = null, errorMessage = null) }
            panelClientSessionManager.bindPartnerCode(cleanInput, code)
                .onSuccess { bindResult ->
                    _planCheckoutState.update {
                        it.copy(
                            isBindingPartner = false,
                            partnerBindSuccessMessage = bindResult.message.ifBlank { "Franquia vinculada com sucesso!" },
                            errorMessage = null
                        )
                    }
                    // Plans are fetched again after a successful bind, using whatever code is then
                    // stored in the state.
                    refreshCheckoutPlans()
                }
                .onFailure { error ->
                    _planCheckoutState.update { it.copy(isBindingPartner = false, errorMessage = error.message ?: "N\u00e3o foi poss\u00edvel vincular o c\u00f3digo da franquia.") }
                }
        }
    }

    /**
     * A saved token wins: its session status is checked and the code is never used, since the
     * early return skips activation. With neither a token nor a code, nothing runs and no message
     * appears.
     */
    fun verifyCheckoutAccessNow() {
        // Only a complete 8-character code from the checkout is used; otherwise fall back to the saved one.
        val codeToRenew = _planCheckoutState.value.normalizedCodeToRenew.takeIf { it.length == 8 }
            ?: panelClientSessionManager.currentActivationCode()

        if (panelClientSessionManager.hasSavedToken()) {
            viewModelScope.launch {
                val isActive = panelClientSessionManager.checkSessionStatus(true)
                if (isActive) {
                    closePlansCheckoutSheet()
                    _statusMessage.value = "Plano ativo e liberado com sucesso!"
                    syncPanelCatalog(false, false)
                } else {
                    _planCheckoutState.update {
                        it.copy(errorMessage = "Ainda aguardando a liberação do seu código pelo revendedor.")
                    }
                }
            }
            return
        }

        if (codeToRenew != null) {
            viewModelScope.launch {
                // The pair holds the outcome and an optional panel message, which becomes the
                // shown text on failure, with a generic fallback when it is null.
                val (isActivated, activationMessage) = panelClientSessionManager.activateWithCode(codeToRenew)
                if (!isActivated) {
                    _planCheckoutState.update {
                        it.copy(errorMessage = activationMessage ?: "Ainda aguardando a liberação do seu código.")
                    }
                } else {
                    closePlansCheckoutSheet()
                    _statusMessage.value = "Plano ativo e liberado com sucesso!"
                    syncPanelCatalog(false, false)
                    // The heartbeat is sent only after code activation, not on the saved-token
                    // path.
                    panelClientSessionManager.sendHeartbeat(false)
                }
            }
        }
    }

    /**
     * Cancels polling before clearing the order so the job stops. isGeneratingCheckout is left
     * untouched.
     */
    fun backToCheckoutPlanSelection() {
        orderPollingJob?.cancel()
        orderPollingJob = null
        _planCheckoutState.update {
            it.copy(
                activeOrder = null,
                isPollingOrder = false,
                isCheckingOrderNow = false,
                errorMessage = null
            )
        }
    }

    /**
     * The snapshot is taken before launching, so the plan and payment method sent are the ones
     * selected at call time.
     */
    fun startPlanCheckout(onOpenExternalUrl: ((String) -> Unit)? = null) {
        val snapshot = _planCheckoutState.value
        if (snapshot.isGeneratingCheckout) return

        val selectedPlan = snapshot.selectedPlan
        // Unlike verifyCheckoutAccessNow, there is no length check here: a blank code falls back
        // to the saved one, and to an empty string when none is saved.
        val codeToRenew = snapshot.normalizedCodeToRenew.ifBlank {
            panelClientSessionManager.currentActivationCode() ?: ""
        }
        val bearerToken = panelClientSessionManager.currentBearerToken()
        // Stops polling any earlier order, though the reference is kept until a new job replaces
        // it.
        orderPollingJob?.cancel()

        viewModelScope.launch {
            _planCheckoutState.update { it.copy(isGeneratingCheckout = true, errorMessage = null) }
            repository.createPlanCheckout(
                selectedPlan.id,
                snapshot.selectedPaymentMethod,
                codeToRenew,
                bearerToken
            ).onSuccess { order ->
                // Fill in plan details the panel may leave empty from the selected plan.
                val resolvedOrder = order.copy(
                    planId = order.planId.ifBlank { selectedPlan.id },
                    planName = order.planName.ifBlank { selectedPlan.name },
                    amountFormatted = order.amountFormatted?.takeIf { it.isNotBlank() }
                        ?: selectedPlan.priceFormatted
                )
                // The order is stored before approval handling or polling starts, so both see it
                // in state.
                _planCheckoutState.update {
                    it.copy(isGeneratingCheckout = false, activeOrder = resolvedOrder, errorMessage = null)
                }
                if (resolvedOrder.isApproved) {
                    handleApprovedCheckoutOrder(resolvedOrder)
                } else {
                    // An order with a blank id is never polled, and checkPaymentOrderNow also
                    // ignores it.
                    if (resolvedOrder.orderId.isNotBlank()) {
                        startOrderPolling(resolvedOrder.orderId)
                    }
                    // A payment link without any PIX data is opened externally.
                    val checkoutUrl = resolvedOrder.checkoutUrl
                    // For example, the link method with a non-blank URL and no PIX code or base64
                    // image opens the URL. If any PIX field is present, the in-app payment data is
                    // used instead.
                    if (snapshot.selectedPaymentMethod == PlanPaymentMethod.MERCADO_PAGO_LINK &&
                        !checkoutUrl.isNullOrBlank() &&
                        resolvedOrder.pixQrCode.isNullOrBlank() &&
                        resolvedOrder.pixQrCodeBase64.isNullOrBlank()
                    ) {
                        onOpenExternalUrl?.invoke(checkoutUrl)
                    }
                }
            }.onFailure { error ->
                _planCheckoutState.update {
                    it.copy(
                        isGeneratingCheckout = false,
                        errorMessage = error.message ?: "Não foi possível gerar a cobrança no momento."
                    )
                }
            }
        }
    }

    /**
     * Ignored when there is no order, its id is blank, or a check is already running.
     */
    fun checkPaymentOrderNow() {
        val currentOrder = _planCheckoutState.value.activeOrder
        if (currentOrder == null || currentOrder.orderId.isBlank() || _planCheckoutState.value.isCheckingOrderNow) {
            return
        }
        val bearerToken = panelClientSessionManager.currentBearerToken()

        viewModelScope.launch {
            _planCheckoutState.update { it.copy(isCheckingOrderNow = true, errorMessage = null) }
            repository.fetchPaymentOrderStatus(currentOrder.orderId, bearerToken)
                .onSuccess { fetchedOrder ->
                    val mergedOrder = mergePaymentOrders(currentOrder, fetchedOrder)
                    // The fetched status is merged into the known order rather than replacing it,
                    // keeping fields the status response may lack.
                    _planCheckoutState.update {
                        it.copy(activeOrder = mergedOrder, isCheckingOrderNow = false)
                    }
                    if (mergedOrder.isApproved) {
                        handleApprovedCheckoutOrder(mergedOrder)
                    } else if (mergedOrder.isTerminalFailure) {
                        // A failed or expired order stops polling but stays shown, together with
                        // its message.
                        orderPollingJob?.cancel()
                        _planCheckoutState.update {
                            it.copy(
                                isPollingOrder = false,
                                errorMessage = mergedOrder.message ?: "O pagamento não foi aprovado ou expirou."
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _planCheckoutState.update {
                        // A failed request leaves the order and any polling as they were and only
                        // shows a waiting message.
                        it.copy(
                            isCheckingOrderNow = false,
                            errorMessage = error.message ?: "Ainda aguardando confirmação do pagamento."
                        )
                    }
                }
        }
    }

    /**
     * Normaliza o código para até 8 dígitos e fecha o checkout.
     * Se o cliente já está ativo, apenas atualiza o status; senão ativa com o código de 8 dígitos.
     */
    fun completeCheckoutWithCode(code: String) {
        // For example, "1234-5678 9" becomes "12345678", while "12-34" becomes "1234".
        val normalized = code.filter { it.isDigit() }.take(8)
        closePlansCheckoutSheet()

        // An active client's typed code is ignored and only the status refresh runs.
        when (clientAuthState.value) {
            is ClientAuthState.Active -> {
                refreshClientStatus(force = true, showToast = true)
                return
            }
            else -> {
                // Fewer than 8 digits does nothing beyond the sheet call above.
                if (normalized.length == 8) {
                    activateClientWithCode(normalized)
                }
            }
        }
    }

    // Consulta o status do pedido a cada 4 s enquanto o checkout dele estiver visível, até 90 tentativas.
    private fun startOrderPolling(orderId: String) {
        orderPollingJob?.cancel()
        orderPollingJob = viewModelScope.launch {
            _planCheckoutState.update { it.copy(isPollingOrder = true) }
            var attempts = 0
            val maxAttempts = 90
            val delayMs = 4000L
            // The first status check waits one interval, so it never runs at the moment the loop
            // is launched.
            delay(delayMs)
            while (true) {
                val checkoutState = _planCheckoutState.value
                val currentOrder = checkoutState.activeOrder
                // Polling ends quietly when the sheet is hidden, the order is gone or replaced by
                // another, or it is already approved.
                if (!checkoutState.isVisible || currentOrder == null || currentOrder.orderId != orderId || currentOrder.isApproved) {
                    _planCheckoutState.update { it.copy(isPollingOrder = false) }
                    return@launch
                }
                // Every fetch counts as an attempt, whether it succeeds or fails.
                attempts++

                val token = panelClientSessionManager.currentBearerToken()
                val result = repository.fetchPaymentOrderStatus(orderId, token)
                // A failed fetch changes no state and the loop simply tries again after the delay.
                if (result.isSuccess) {
                    // Mescla com o pedido atual para não perder campos ausentes na resposta
                    val updatedOrder = mergePaymentOrders(currentOrder, result.getOrThrow())
                    _planCheckoutState.update { it.copy(activeOrder = updatedOrder) }
                    if (updatedOrder.isApproved) {
                        handleApprovedCheckoutOrder(updatedOrder)
                        return@launch
                    }
                    if (updatedOrder.isTerminalFailure) {
                        _planCheckoutState.update {
                            it.copy(
                                isPollingOrder = false,
                                errorMessage = updatedOrder.message ?: "O pagamento expirou ou foi cancelado.",
                            )
                        }
                        return@launch
                    }
                }

                // With 90 attempts and 4 s between them, polling lasts about 6 minutes plus
                // request time.
                if (attempts >= maxAttempts) {
                    _planCheckoutState.update { it.copy(isPollingOrder = false) }
                    return@launch
                }

                delay(delayMs)
            }
        }
    }

    /**
     * This is reached from inside the polling coroutine, so cancelling orderPollingJob cancels the
     * caller. The work below goes in a separate viewModelScope launch so that this cancellation
     * does not stop it.
     */
    private fun handleApprovedCheckoutOrder(order: PanelPaymentOrder) {
        orderPollingJob?.cancel()
        orderPollingJob = null
        // The code from the checkout state is used only when it has exactly 8 characters;
        // otherwise the session's current activation code is taken.
        val codeToRenew = _planCheckoutState.value.normalizedCodeToRenew
            .takeIf { it.length == 8 }
            ?: panelClientSessionManager.currentActivationCode()
        // The order of preference is the profile's code, then the order's code, each reduced to
        // digits and required to have length 8, and then codeToRenew.
        val finalCode = order.clientProfile?.activationCode
            ?.filter(Char::isDigit)
            ?.takeIf { it.length == 8 }
            ?: order.activationCode?.filter(Char::isDigit)?.takeIf { it.length == 8 }
            ?: codeToRenew

        closePlansCheckoutSheet()

        viewModelScope.launch {
            val panelReady = panelClientSessionManager.applyApprovedPaymentClient(order.clientProfile, finalCode)
            val planName = order.clientProfile?.planName
                ?.takeIf { it.isNotBlank() }
                ?: order.targetPlan?.takeIf { it.isNotBlank() }
                ?: order.planName.takeIf { it.isNotBlank() }
                ?: "Premium"
            // A code "12345678" is shown as "1234-5678".
            _statusMessage.value = if (finalCode != null) {
                "Pagamento aprovado! Plano $planName ativado no código ${finalCode.substring(0, 4)}-${finalCode.substring(4, 8)}."
            } else {
                "Pagamento aprovado! Seu plano $planName já está ativo."
            }
            // The approval message is set even when the panel is not ready. Only the content
            // refresh and heartbeat are skipped.
            if (!panelReady) return@launch
            // A full catalog sync runs if none has finished yet; otherwise only the feed and radio
            // lists are refreshed.
            if (!_panelState.value.hasSyncedOnce) {
                syncPanelCatalog(showToastOnSuccess = false, forceRefresh = false)
            } else {
                repository.refreshHomeFeed()
                repository.refreshRadios()
                repository.refreshLiveRadios()
            }
            panelClientSessionManager.sendHeartbeat(false)
        }
    }

    /**
     * Fields from the incoming order win, but null values, blank strings and a days value of zero
     * or less fall back to the previous order.
     */
    private fun mergePaymentOrders(
        previous: PanelPaymentOrder,
        incoming: PanelPaymentOrder,
    ): PanelPaymentOrder = incoming.copy(
        orderId = incoming.orderId.ifBlank { previous.orderId },
        orderCode = incoming.orderCode ?: previous.orderCode,
        planId = incoming.planId.ifBlank { previous.planId },
        planName = incoming.planName.ifBlank { previous.planName },
        targetPlan = incoming.targetPlan ?: previous.targetPlan,
        days = if (incoming.days > 0) incoming.days else previous.days,
        mpStatus = incoming.mpStatus ?: previous.mpStatus,
        amountFormatted = incoming.amountFormatted?.takeIf { it.isNotBlank() } ?: previous.amountFormatted,
        pixQrCode = incoming.pixQrCode ?: previous.pixQrCode,
        pixQrCodeBase64 = incoming.pixQrCodeBase64 ?: previous.pixQrCodeBase64,
        checkoutUrl = incoming.checkoutUrl ?: previous.checkoutUrl,
        payPageUrl = incoming.payPageUrl ?: previous.payPageUrl,
        statusUrl = incoming.statusUrl ?: previous.statusUrl,
        activationCode = incoming.activationCode ?: previous.activationCode,
        expiresAt = incoming.expiresAt ?: previous.expiresAt,
        activated = if (incoming.activated == true || previous.activated == true) {
            // Once either order reports activated, the merged order stays activated.
            true
        } else {
            // If neither is true, an incoming false overrides the previous value, and an incoming
            // null keeps it.
            incoming.activated ?: previous.activated
        },
        activatedAt = incoming.activatedAt ?: previous.activatedAt,
        ownerType = incoming.ownerType ?: previous.ownerType,
        franchiseName = incoming.franchiseName ?: previous.franchiseName,
        clientProfile = incoming.clientProfile ?: previous.clientProfile,
    )

    /**
     * A featured plan wins over list order, the first plan is the fallback, and an empty list
     * yields a fixed id, so the result is never null.
     */
    internal fun pickDefaultPlanId(plans: List<PanelPlanItem>): String {
        val featured = plans.firstOrNull { it.isFeatured }
        if (featured != null) return featured.id
        val first = plans.firstOrNull()
        if (first != null) return first.id
        return "mensal_premium"
    }

    fun syncPanelCatalog(showToastOnSuccess: Boolean = true, forceRefresh: Boolean = showToastOnSuccess) {
        // This returns early while the current state is marked as syncing. The flag is set only
        // inside the launched coroutine.
        if (_panelState.value.isSyncing) return
        viewModelScope.launch {
            _panelState.update { it.copy(isSyncing = true, errorMessage = null) }
            runCatching { repository.syncPanelCatalog(forceRefresh = forceRefresh) }
                .onSuccess { proof ->
                    val resolvedMin = proof.minVersion?.takeIf { it.isNotBlank() }
                        ?: proof.currentVersion?.takeIf { it.isNotBlank() }
                    // The fixed version string is passed as the first argument and compared with
                    // the panel's minimum version, which falls back to currentVersion when the
                    // minimum is blank. With minVersion "" and currentVersion "2.5.0", the
                    // comparison runs against "2.5.0".
                    val clientPredatesMin = resolvedMin?.let { PanelJsonParser.isVersionOlder("2.4.3", it) } == true
                    // When currentVersion is null or blank, no comparison is made and the server's
                    // updateAvailable flag is used as it stands.
                    val clientPredatesSync = proof.currentVersion?.takeIf { it.isNotBlank() }?.let { syncVer ->
                        PanelJsonParser.isVersionOlder("2.4.3", syncVer)
                    } ?: proof.updateAvailable
                    // forceUpdate alone never forces an update. It has effect only together with
                    // one of the two version checks, so forceUpdate=true with both checks false
                    // gives an optional state.
                    val mandatoryUpdate = proof.forceUpdate && (clientPredatesMin || clientPredatesSync)
                    // A non-blank server URL always wins. Otherwise a fixed download address is
                    // supplied only when an update is mandatory or available, and in any other
                    // case the URL stays null.
                    val resolvedUrl = proof.updateUrl?.takeIf { it.isNotBlank() }
                        ?: if (mandatoryUpdate || clientPredatesSync) "https://downloads.example/api/apk/v1/download" else null
                    // The whole state object is replaced rather than copied, so every field,
                    // including errorMessage, reflects only this sync.
                    _panelState.value = PanelSyncUiState(
                        isSyncing = false,
                        hasSyncedOnce = true,
                        revision = proof.revision,
                        streamingPriority = proof.streamingPriority,
                        lastSyncedAt = proof.syncedAt,
                        maintenanceMode = proof.maintenanceMode,
                        maintenanceMessage = proof.maintenanceMessage,
                        forceUpdate = mandatoryUpdate,
                        isUpdateAvailable = clientPredatesSync,
                        minVersion = proof.minVersion,
                        currentVersion = proof.currentVersion,
                        updateUrl = resolvedUrl,
                        updateMessage = proof.updateMessage,
                        panelTrackCount = proof.trackCount,
                        panelCatalogCount = proof.catalogCount,
                        panelPlaylistCount = proof.playlistCount,
                        errorMessage = null
                    )
                    // The library sync is started only after a successful catalog sync and only
                    // when the session manager allows access.
                    if (panelClientSessionManager.isAccessAllowed()) {
                        syncCloudLibraryInBackground(forceFull = false)
                    }
                    if (showToastOnSuccess) {
                        _statusMessage.value = "Catálogo atualizado com sucesso"
                    }
                }
                .onFailure { e ->
                    val offlineMsg = formatPanelApiError(e)
                    // On failure the earlier revision, counts and update fields are kept. Only the
                    // sync flag and the error text change.
                    _panelState.update {
                        it.copy(
                            isSyncing = false,
                            errorMessage = offlineMsg
                        )
                    }
                    // The error text is surfaced as a status message only when the caller asked
                    // for success feedback. Background syncs fail silently apart from
                    // errorMessage.
                    if (showToastOnSuccess) {
                        _statusMessage.value = offlineMsg
                    }
                }
        }
    }

    fun dismissOptionalUpdatePrompt() {
        val state = _panelState.value
        // The dismissal key is the current version, then the update URL, then a fixed literal, so
        // dismissing with both of them blank still records a non-null key.
        _dismissedOptionalUpdateKey.value = state.currentVersion?.takeIf { it.isNotBlank() }
            ?: state.updateUrl?.takeIf { it.isNotBlank() }
            ?: "dismissed"
    }

    /**
     * Only HTTP errors keep their status code. Every other Throwable, timeouts and parse failures
     * included, maps to the offline message.
     */
    private fun formatPanelApiError(err: Throwable): String = when (err) {
        is HttpException -> when (err.code()) {
                503 -> "Servidor temporariamente em manutenção (HTTP 503)."
                403, 401 -> "Acesso temporariamente indisponível (HTTP " + err.code() + ")."
                404 -> "Serviço não encontrado (HTTP 404)."
                else -> "Erro ao atualizar catálogo (HTTP " + err.code() + ")."
            }
            else -> "Sem conexão com a internet. Exibindo catálogo salvo."
        }

    /**
     * These observe methods hand back the repository's flows directly, with no buffering or
     * transformation in this ViewModel.
     */
    fun observeAllTracks(): Flow<List<TrackEntity>> = repository.allTracks

    fun observeFavoriteTracks(): Flow<List<TrackEntity>> = repository.favoriteTracks

    fun observeDownloadedTracks(): Flow<List<TrackEntity>> = repository.downloadedTracks

    fun observePlaylist(playlistId: Long): Flow<PlaylistWithTracks?> = repository.observePlaylist(playlistId)

    fun observeOrderedPlaylistTracks(playlistId: Long): Flow<List<TrackEntity>> =
        repository.observeOrderedPlaylistTracks(playlistId)

    fun observeAlbumTracks(albumName: String): Flow<List<TrackEntity>> = repository.observeAlbumTracks(albumName)

    fun updateSearchQuery(query: String) {
        // The raw text is stored without trimming and is not written to history. submitSearchQuery
        // or recordCurrentSearchInHistory do that.
        _searchQuery.value = query
    }

    fun submitSearchQuery(query: String) {
        // Blank or whitespace-only queries are ignored entirely. Neither the query flow nor the
        // history changes.
        val trimmed = query.trim()
        if (trimmed.isNotEmpty()) {
            _searchQuery.value = trimmed
            searchHistoryStore.recordQuery(trimmed)
        }
    }

    fun recordCurrentSearchInHistory() {
        val query = _searchQuery.value.trim()
        if (query.isNotEmpty()) {
            searchHistoryStore.recordQuery(query)
        }
    }

    fun removeSearchHistoryItem(query: String) {
        searchHistoryStore.removeQuery(query)
    }

    fun clearSearchHistory() {
        searchHistoryStore.clearAll()
    }

    fun showStatusMessage(message: String) {
        _statusMessage.value = message
    }

    fun updateSearchFilter(filter: SearchFilter) {
        _searchFilter.value = filter
    }

    fun selectLibraryTab(tab: LibraryTab) {
        _libraryTab.value = tab
    }

    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    fun ensureLiveRadiosLoaded() {
        val state = _liveRadiosState.value
        // This loads only the first time. Later calls are ignored once a load has finished or
        // while the first one is running.
        if (state.hasLoadedOnce || state.isLoadingInitial) return
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun refreshLiveRadiosDirectory() {
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun updateLiveRadioQuery(query: String) {
        _liveRadiosState.update { it.copy(query = query) }
        liveRadiosSearchDebounceJob?.cancel()
        // Debounce typing before reloading the first page
        liveRadiosSearchDebounceJob = viewModelScope.launch {
            delay(320)
            loadLiveRadiosPage(page = 1, append = false)
        }
    }

    fun selectLiveRadioState(stateCode: String?) {
        val current = _liveRadiosState.value.selectedState
        // Choosing the already selected state again, compared without regard to case, clears the
        // filter. Passing null always clears it.
        val nextState = if (current.equals(stateCode, ignoreCase = true)) null else stateCode
        _liveRadiosState.update { it.copy(selectedState = nextState) }
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun selectLiveRadioGenre(genreName: String?) {
        val current = _liveRadiosState.value.selectedGenre
        // The same toggle rule applies to genres. Re-selecting the current genre sets it back to
        // null.
        val nextGenre = if (current.equals(genreName, ignoreCase = true)) null else genreName
        _liveRadiosState.update { it.copy(selectedGenre = nextGenre) }
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun toggleLiveRadioFeaturedOnly() {
        _liveRadiosState.update { it.copy(featuredOnly = !it.featuredOnly) }
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun toggleLiveRadioOnlyOnline() {
        _liveRadiosState.update { it.copy(onlyOnline = !it.onlyOnline) }
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun selectLiveRadioSort(sort: LiveRadioSortOption) {
        val state = _liveRadiosState.value
        // Re-selecting the active sort does nothing, which avoids a redundant page-1 reload.
        if (state.sort == sort) return
        _liveRadiosState.update { it.copy(sort = sort) }
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun clearLiveRadioFilters() {
        // The pending debounced reload is cancelled so it does not fire after the reset, in
        // addition to the reload below.
        liveRadiosSearchDebounceJob?.cancel()
        _liveRadiosState.update {
            it.copy(
                query = "",
                selectedState = null,
                selectedGenre = null,
                featuredOnly = false,
                onlyOnline = true,
                sort = LiveRadioSortOption.FEATURED
            )
        }
        loadLiveRadiosPage(page = 1, append = false)
    }

    fun loadNextLiveRadiosPage() {
        val state = _liveRadiosState.value
        // No request is made when there are no more pages or when any load is already running, so
        // repeated scroll triggers do not stack.
        if (!state.hasMore || state.isLoadingMore || state.isLoadingInitial) return
        // The next page is computed from currentPage, clamped to at least 1. A currentPage of 3
        // requests page 4 and appends it.
        loadLiveRadiosPage(page = state.currentPage.coerceAtLeast(1) + 1, append = true)
    }

    /**
     * With append false the fetched page replaces the station list; with append true its stations
     * are added after the existing ones.
     */
    private fun loadLiveRadiosPage(page: Int, append: Boolean) {
        if (!append) {
            // Cancelling first stops an older request from overwriting results for newer filters.
            liveRadiosFetchJob?.cancel()
        } else if (liveRadiosFetchJob?.isActive == true) {
            // An append made while any load is active is ignored, so repeated scroll triggers do
            // not request the same page twice.
            return
        }

        // The filters are read once before launch, so the request uses the values from the moment
        // of the call.
        val snapshot = _liveRadiosState.value
        liveRadiosFetchJob = viewModelScope.launch {
            // Only the flag for the chosen mode is set, and any earlier error is cleared.
            _liveRadiosState.update {
                if (append) it.copy(isLoadingMore = true, errorMessage = null)
                else it.copy(isLoadingInitial = true, errorMessage = null)
            }

            try {
                val result = repository.fetchLiveRadiosPage(
                    page = page,
                    limit = 40,
                    query = snapshot.query,
                    state = snapshot.selectedState,
                    genre = snapshot.selectedGenre,
                    featuredOnly = snapshot.featuredOnly,
                    onlyOnline = snapshot.onlyOnline,
                    sort = snapshot.sort
                )

                _liveRadiosState.update { current ->
                    val mergedStations = if (append) {
                        // Skips stations already listed and repeats within the new page
                        val seenIds = current.stations.mapTo(HashSet(current.stations.size)) { it.id }
                        // seenIds.add returns false for ids already present, so with existing ids
                        // {1,2} a page [2,3,3] adds only one station 3.
                        current.stations + result.liveRadios.filter { seenIds.add(it.id) }
                    } else {
                        result.liveRadios
                    }
                    current.copy(
                        stations = mergedStations,
                        isLoadingInitial = false,
                        isLoadingMore = false,
                        currentPage = result.page,
                        total = result.total,
                        totalPublished = maxOf(result.totalPublished, current.totalPublished),
                        hasMore = result.hasMore && result.liveRadios.isNotEmpty(),
                        errorMessage = null,
                        hasLoadedOnce = true,
                        states = if (result.states.isNotEmpty()) result.states else current.states,
                        genres = if (result.genres.isNotEmpty()) result.genres else current.genres
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrown so that a cancelled load ends quietly and never shows up as an error
                // message.
                throw cause
            } catch (cause: Throwable) {
                val message = formatPanelApiError(cause)
                // On failure the current stations and page counters stay as they are; only the
                // loading flags and the message change.
                _liveRadiosState.update { current ->
                    current.copy(
                        isLoadingInitial = false,
                        isLoadingMore = false,
                        errorMessage = message,
                        hasLoadedOnce = true
                    )
                }
            }
        }
    }

    fun loadArtistProfile(artistName: String, artistId: String? = null, forceRefresh: Boolean = false) {
        val clean = artistName.trim()
        // The load goes ahead when either a trimmed name or an id is present; a blank name with an
        // id still proceeds.
        if (clean.isBlank() && artistId.isNullOrBlank()) return

        artistProfileFetchJob?.cancel()
        // The cache is read before launch, and forceRefresh always skips it.
        val cached = if (forceRefresh) null else repository.getCachedArtistProfile(clean)

        artistProfileFetchJob = viewModelScope.launch {
            // Local tracks are loaded first because they serve as the fallback list and as the
            // source for the merge.
            val localTracks = repository.getTracksByArtist(clean)

            if (cached != null) {
                val mergedTracks = mergeRemoteArtistTracksWithLocal(cached, localTracks)
                _artistProfileState.value = ArtistProfileUiState(
                    artistName = cached.artist.name,
                    isLoading = false,
                    profile = cached,
                    tracks = mergedTracks,
                    catalogs = cached.catalogs,
                    errorMessage = null
                )
                // A cache hit finishes here without any remote fetch.
                return@launch
            }

            // Local tracks are shown with loading set while the remote profile is fetched.
            _artistProfileState.value = ArtistProfileUiState(
                artistName = clean,
                isLoading = true,
                profile = null,
                tracks = localTracks,
                catalogs = emptyList(),
                errorMessage = null
            )

            try {
                val fetched = repository.fetchArtistProfileOnDemand(
                    artistName = clean,
                    artistId = artistId,
                    generate = false,
                    forceRefresh = forceRefresh
                )
                // A null result shows an error only when there are no local tracks to display.
                if (fetched == null) {
                    _artistProfileState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = if (localTracks.isEmpty()) "Não foi possível carregar os detalhes deste artista." else null
                        )
                    }
                    return@launch
                }

                val mergedTracks = mergeRemoteArtistTracksWithLocal(fetched, localTracks)
                _artistProfileState.value = ArtistProfileUiState(
                    artistName = fetched.artist.name,
                    isLoading = false,
                    profile = fetched,
                    tracks = mergedTracks,
                    catalogs = fetched.catalogs,
                    errorMessage = null
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // artistName and tracks keep the values set before the fetch.
                _artistProfileState.update { it.copy(isLoading = false, errorMessage = formatPanelApiError(cause)) }
            }
        }
    }

    // Keeps the remote track data and takes playback state and download info from the local copy
    private suspend fun mergeRemoteArtistTracksWithLocal(profile: PanelArtistProfile, localFallbackTracks: List<TrackEntity>): List<TrackEntity> {
        val remoteTracks = profile.tracks.map { repository.panelTrackToEntity(it) }
        // An empty remote list falls back to the local tracks unchanged.
        if (remoteTracks.isEmpty()) return localFallbackTracks

        // One batch lookup by id, which avoids a query per track.
        val localTracksById = repository.getTracksByIds(remoteTracks.map { it.id })

        return remoteTracks.map { remote ->
            val local = localTracksById[remote.id]
            if (local != null) {
                remote.copy(
                    uri = local.uri,
                    isFavorite = local.isFavorite,
                    playCount = maxOf(remote.playCount, local.playCount),
                    lastPlayedAt = local.lastPlayedAt,
                    localVaultFile = local.localVaultFile,
                    downloadedBytes = local.downloadedBytes,
                    downloadedAt = local.downloadedAt
                )
            } else remote
        }
    }

    fun playTrack(track: TrackEntity, queue: List<TrackEntity>) {
        // If the track is not in the queue, -1 becomes 0 and playback starts at the first entry;
        // an empty queue plays just the track at index 0.
        val nextIndex = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        val finalQueue = if (queue.isEmpty()) listOf(track) else queue
        playbackController.playQueue(finalQueue, nextIndex, false)
    }

    fun playRadio(radio: PanelRadioItem) {
        // The status is set before the controller starts, and the callback overwrites it with any
        // error message.
        _statusMessage.value = "Sintonizando ${radio.name}…"
        playbackController.startRadio(radio) { errorMessage ->
            _statusMessage.value = errorMessage
        }
    }

    /**
     * Example: with stationList null and loaded stations [A, B], playing C falls through to
     * homeState's list. Playing A uses [A, B].
     */
    fun playLiveRadio(liveRadio: PanelLiveRadioItem, stationList: List<PanelLiveRadioItem>? = null) {
        // Prefer the given list, then the loaded stations if they contain this radio, then the home list
        val contextStations = stationList
            ?.takeIf { it.isNotEmpty() }
            ?: _liveRadiosState.value.stations.takeIf { stations -> stations.any { it.id == liveRadio.id } }
            ?: homeState.value.liveRadios
        // Set before starting, so an error reported through onError replaces this message.
        _statusMessage.value = "Conectando ${liveRadio.name} ao vivo…"
        playbackController.startLiveRadio(
            liveRadio = liveRadio,
            availableStations = contextStations,
            onError = { errorMessage -> _statusMessage.value = errorMessage }
        )
    }

    /**
     * An empty list does nothing. With shuffle on, a 10-track list starts at a random index from 0
     * to 9.
     */
    fun playAll(tracks: List<TrackEntity>, shuffle: Boolean) {
        if (tracks.isEmpty()) return
        val startIndex = if (shuffle) tracks.indices.random() else 0
        playbackController.playQueue(tracks, startIndex, shuffle = shuffle)
    }

    fun playAllFromHome(shuffle: Boolean) {
        viewModelScope.launch {
            // The snapshot is capped at 250 tracks, and an empty result is ignored by playAll.
            playAll(repository.getPlayableTracksSnapshot(limit = 250), shuffle)
        }
    }

    fun playArtistTracks(artistName: String) {
        viewModelScope.launch {
            val tracks = repository.getTracksByArtist(artistName)
            // An artist with no tracks leaves the current queue untouched.
            if (tracks.isNotEmpty()) {
                playbackController.playQueue(tracks, startIndex = 0, shuffle = false)
            }
        }
    }

    fun playNextInQueue(track: TrackEntity) {
        playbackController.playNextInQueue(track)
        _statusMessage.value = "\"${track.title}\" adicionada a seguir"
    }

    fun togglePlayPause() = playbackController.togglePlayPause()
    fun skipToNext() = playbackController.skipToNext()
    fun skipToPrevious() = playbackController.skipToPrevious()
    fun skipToQueueIndex(index: Int) = playbackController.skipToQueueIndex(index)
    fun seekTo(positionMs: Long) = playbackController.seekTo(positionMs)

    fun toggleShuffle() {
        playbackController.toggleShuffle()
        // Sends the inverse of the shuffle flag the state holds at this moment.
        pushCurrentCloudPreferences(shuffleOverride = !playbackState.value.shuffleEnabled)
    }

    fun cycleRepeatMode() {
        // Worked out before the controller call, so it reads the mode from before the cycle. OFF
        // becomes ALL, ALL becomes ONE, and ONE or any other value becomes OFF.
        val nextMode = when (playbackState.value.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        playbackController.cycleRepeatMode()
        pushCurrentCloudPreferences(repeatOverride = nextMode)
    }

    fun setPlaybackSpeed(speed: Float) = playbackController.setPlaybackSpeed(speed)

    fun setSleepTimerMinutes(minutes: Int?) = playbackController.setSleepTimerMinutes(minutes)

    fun persistPlaybackSession() {
        playbackController.persistCurrentSessionNow()
    }

    fun toggleFavorite(track: TrackEntity) {
        viewModelScope.launch {
            // If the track isn't saved yet, add it to the local library first,
            // then toggle its favorite state.
            repository.ensureTrackPresent(track)
            // Passes the favorite flag from the given track object, not from the stored row.
            repository.toggleFavorite(track.id, track.isFavorite)
        }
    }

    fun toggleCloudLike(type: CloudLikeTargetType, targetId: String) {
        viewModelScope.launch {
            repository.toggleCloudLike(type, targetId)
        }
    }

    fun downloadTrackForOffline(track: TrackEntity) {
        // Checked synchronously, so a track already in the active-downloads map, keyed by id, is
        // not downloaded twice.
        if (repository.activeDownloads.value.containsKey(track.id)) return
        viewModelScope.launch {
            // Each outcome maps to one status message. Space and failure outcomes carry their own
            // text.
            when (val outcome = repository.downloadTrackForOffline(track)) {
                is DownloadTrackOutcome.Success -> {
                    _statusMessage.value = "\"${track.title}\" salva para ouvir offline"
                }
                is DownloadTrackOutcome.QuotaExceeded -> {
                    _statusMessage.value = "Limite reservado de 1 GB atingido. Remova alguma música baixada para liberar espaço."
                }
                is DownloadTrackOutcome.InsufficientDeviceSpace -> {
                    _statusMessage.value = outcome.message
                }
                DownloadTrackOutcome.Cancelled -> {
                    _statusMessage.value = "Download cancelado"
                }
                is DownloadTrackOutcome.Failed -> {
                    _statusMessage.value = outcome.message
                }
            }
        }
    }

    fun cancelTrackDownload(trackId: String) {
        repository.cancelTrackDownload(trackId)
    }

    fun removeOfflineDownload(track: TrackEntity) {
        viewModelScope.launch {
            repository.removeOfflineDownload(track.id)
            // Runs only after removal returns, so the message follows the repository call.
            _statusMessage.value = "\"${track.title}\" removida dos downloads offline"
        }
    }

    fun clearAllOfflineDownloads() {
        viewModelScope.launch {
            repository.clearAllOfflineDownloads()
            _statusMessage.value = "Todos os downloads offline foram removidos"
        }
    }

    fun createPlaylist(name: String, description: String) {
        // A blank name is dropped with no message; the repository gets the untrimmed name, while
        // the status text shows the trimmed one.
        if (name.isBlank()) return
        viewModelScope.launch {
            repository.createPlaylist(name, description)
            _statusMessage.value = "Playlist \"${name.trim()}\" criada"
        }
    }

    fun deletePlaylist(playlistId: Long) {
        viewModelScope.launch {
            repository.deletePlaylist(playlistId)
            _statusMessage.value = "Playlist excluída"
        }
    }

    /**
     * playlistName is used only for the message text; the repository receives just the playlist id
     * and track.id.
     */
    fun addTrackToPlaylist(playlistId: Long, playlistName: String, track: TrackEntity) {
        viewModelScope.launch {
            repository.addTrackToPlaylist(playlistId, track.id)
            _statusMessage.value = "Adicionada em \"$playlistName\""
        }
    }

    /**
     * Unlike the other playlist actions, this sets no status message on success.
     */
    fun removeTrackFromPlaylist(playlistId: Long, trackId: String) {
        viewModelScope.launch {
            repository.removeTrackFromPlaylist(playlistId, trackId)
        }
    }

    fun renameOrUpdatePlaylist(
        playlistId: Long,
        name: String,
        description: String = "",
        orderedLocalTrackIds: List<String>? = null
    ) {
        // A null orderedLocalTrackIds is passed through as-is, leaving any meaning of null to the
        // repository.
        if (name.isBlank()) return
        viewModelScope.launch {
            repository.renameOrUpdatePlaylist(
                playlistId = playlistId,
                name = name,
                description = description,
                orderedLocalTrackIds = orderedLocalTrackIds
            )
            _statusMessage.value = "Playlist atualizada"
        }
    }

    fun setEqualizerEnabled(enabled: Boolean) = audioEffectsEngine.setEqualizerEnabled(enabled)

    /**
     * The preset id is sent as an override, so the pushed snapshot carries the new preset even if
     * the engine's UI state has not updated yet.
     */
    fun selectEqPreset(preset: EqPreset) {
        audioEffectsEngine.selectPreset(preset)
        pushCurrentCloudPreferences(eqPresetOverride = preset.id)
    }

    /**
     * Band and bass boost changes are not pushed to the cloud; only preset selection and reset
     * are.
     */
    fun setEqBandLevel(bandIndex: Int, levelMb: Int) =
        audioEffectsEngine.setBandLevel(bandIndex, levelMb)

    fun setBassBoostStrength(strength: Int) = audioEffectsEngine.setBassBoostStrength(strength)

    fun resetEqualizer() {
        audioEffectsEngine.resetEqualizer()
        // A reset is reported to the cloud as the FLAT preset.
        pushCurrentCloudPreferences(eqPresetOverride = EqPreset.FLAT.id)
    }

    /**
     * Fire-and-forget: the caller gets no result, and the repository receives a snapshot taken at
     * launch time.
     */
    internal fun syncCloudLibraryInBackground(forceFull: Boolean) {
        viewModelScope.launch {
            try {
                repository.syncCloudLibrary(
                    forceFull = forceFull,
                    currentPreferences = buildLocalCloudPreferences()
                )
            } catch (e: Exception) {
                // Rethrowing cancellation keeps scope cancellation working; on the JVM the
                // coroutine CancellationException is this same class.
                if (e is CancellationException) throw e
                // Sync failures are ignored; only cancellation propagates.
            }
        }
    }

    private fun pushCurrentCloudPreferences(
        shuffleOverride: Boolean? = null,
        repeatOverride: Int? = null,
        eqPresetOverride: String? = null
    ) {
        // Access is checked once, before launching; without access nothing is built or pushed.
        if (!panelClientSessionManager.isAccessAllowed()) return
        viewModelScope.launch {
            try {
                repository.pushCloudPreferences(
                    buildLocalCloudPreferences(shuffleOverride, repeatOverride, eqPresetOverride)
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Push failures are ignored; only cancellation propagates.
            }
        }
    }

    /**
     * A non-null override always wins over live state; the other fields fall back to cached cloud
     * values, then to defaults ("high" quality, autoplay on).
     */
    private fun buildLocalCloudPreferences(
        shuffleOverride: Boolean? = null,
        repeatOverride: Int? = null,
        eqPresetOverride: String? = null
    ): CloudLibraryPreferences {
        val currentPlayback = playbackState.value
        val currentAudio = audioEffectsState.value
        val cached = repository.cloudPreferencesState.value
        // Integers map 1 to "one", 2 to "all", and anything else, including 0 or negatives, to
        // "off"; for example, repeatOverride 2 gives "all" whatever the playback state.
        val repeatMode = repeatOverride ?: currentPlayback.repeatMode
        // favoriteGenres and volume are copied from the cache unchanged, so a push never alters
        // them; volume stays null when there is no cache.
        return CloudLibraryPreferences(
            favoriteGenres = cached?.favoriteGenres ?: emptyList(),
            shuffle = shuffleOverride ?: currentPlayback.shuffleEnabled,
            repeat = when (repeatMode) {
                1 -> "one"
                2 -> "all"
                else -> "off"
            },
            volume = cached?.volume,
            audioQuality = cached?.audioQuality ?: "high",
            equalizerPreset = eqPresetOverride ?: currentAudio.selectedPreset.id,
            autoplay = cached?.autoplay ?: true
        )
    }

    /**
     * Normalization changes are applied locally only and are not pushed to the cloud.
     */
    fun setVolumeNormalizationEnabled(enabled: Boolean) =
        audioEffectsEngine.setVolumeNormalizationEnabled(enabled)

    fun setNormalizationLevel(level: NormalizationLevel) =
        audioEffectsEngine.setNormalizationLevel(level)

    /**
     * The cast and output methods return whatever the coordinator returns and add no status
     * message of their own.
     */
    fun startCastDiscovery() = castCoordinator.startSheetDiscovery()

    fun rescanCastDevices() = castCoordinator.rescanAllWifiDevices()

    fun openBluetoothOutputSwitcher() = castCoordinator.openBluetoothOrSystemOutputSwitcher()

    fun openBluetoothPairingSettings() = castCoordinator.openBluetoothPairingSettings()

    fun selectOutputDevice(device: OutputDeviceItem) {
        // The lambda may be invoked zero or more times, and each message overwrites the flow's
        // value, so collectors only see the latest text.
        castCoordinator.selectDevice(device) { msg -> _statusMessage.value = msg }
    }

    fun disconnectRemoteOutput() = castCoordinator.disconnectRemoteToPhone()

    fun setCastVolume(fraction: Float) = castCoordinator.setVolume(fraction)

    fun setReceiverModeEnabled(enabled: Boolean) = castCoordinator.setReceiverModeEnabled(enabled)

    fun setAppForeground(inForeground: Boolean) = gestureControlEngine.setForeground(inForeground)

    fun hasAccelerometerHardware(): Boolean = gestureControlEngine.hasAccelerometerHardware()

    /**
     * Clears the engine's pending drag state, so the next local volume adjustment starts without
     * leftovers from an earlier drag.
     */
    fun beginPlaybackVolumeDrag() = gestureControlEngine.resetPendingVolumeDrag()

    /** Adjusts the cast or local playback volume by a fraction and returns the resulting level. */
    fun adjustPlaybackVolume(deltaFraction: Float): Int {
        // Takes a snapshot of the cast state at call time, so a session that starts or ends
        // afterwards only affects later calls.
        val cast: CastPlaybackUiState = castCoordinator.state.value
        return if (cast.isRemoteSession) {
            // The new fraction comes from the remote session's current volume combined with the
            // delta, not from the device's local volume.
            val next = GestureMath.computeAdjustedVolumeFraction(cast.volume, deltaFraction)
            // The coordinator receives the unclamped fraction, and only the returned percentage is
            // clamped, for example a next of 0.456 gives 45.6, rounds to 46 and stays 46 after
            // clamping to 0..100.
            castCoordinator.setVolume(next)
            (next * 100f).roundToInt().coerceIn(0, 100)
        } else {
            // Without a remote session, the engine adjusts local volume and returns its own level
            // directly, with no rounding or clamping here.
            gestureControlEngine.adjustLocalVolumeFraction(deltaFraction)
        }
    }

    fun setPlayerCoverSwipeEnabled(enabled: Boolean) = gestureControlEngine.setPlayerCoverSwipeEnabled(enabled)

    fun setPlayerDoubleTapSeekEnabled(enabled: Boolean) = gestureControlEngine.setPlayerDoubleTapSeekEnabled(enabled)

    fun setPlayerDoubleTapCenterFavorite(enabled: Boolean) = gestureControlEngine.setPlayerDoubleTapCenterFavorite(enabled)

    fun setPlayerVerticalVolumeSwipeEnabled(enabled: Boolean) = gestureControlEngine.setPlayerVerticalVolumeSwipeEnabled(enabled)

    fun setMiniPlayerGesturesEnabled(enabled: Boolean) = gestureControlEngine.setMiniPlayerGesturesEnabled(enabled)

    fun setListSwipeActionsEnabled(enabled: Boolean) = gestureControlEngine.setListSwipeActionsEnabled(enabled)

    fun setCarModeEyesFreeGesturesEnabled(enabled: Boolean) = gestureControlEngine.setCarModeEyesFreeGesturesEnabled(enabled)

    fun setShakeToSkipEnabled(enabled: Boolean) = gestureControlEngine.setShakeToSkipEnabled(enabled)

    fun setShakeSensitivity(sensitivity: ShakeSensitivity) = gestureControlEngine.setShakeSensitivity(sensitivity)

    fun setFlipToPauseEnabled(enabled: Boolean) = gestureControlEngine.setFlipToPauseEnabled(enabled)

    /**
     * Delegates the restore of every gesture setting to the engine in one call, instead of calling
     * each setter above.
     */
    fun resetGestureSettings() {
        gestureControlEngine.resetDefaults()
    }

    override fun onCleared() {
        if (listenerOwner === this) {
            listenerOwner = null
            repository.setCloudSyncCallbacks(onPreferences = {}, onPlaybackResume = {})
        }
        super.onCleared()
    }

    /**
     * Holds the nine dependencies passed in at construction, so all instances it creates share the
     * same collaborators.
     */
    class Factory(
        private val repository: MusicRepository,
        private val playbackController: PlaybackController,
        private val panelClientSessionManager: com.example.data.panel.PanelClientSessionManager,
        private val subscriptionExpiryReminderManager: com.example.data.panel.SubscriptionExpiryReminderManager,
        private val audioEffectsEngine: AudioEffectsEngine,
        private val listeningStatsStore: ListeningStatsStore,
        private val castCoordinator: CastAndRouteCoordinator,
        private val gestureControlEngine: GestureControlEngine,
        private val searchHistoryStore: SearchHistoryStore
    ) : ViewModelProvider.Factory {
        /**
         * The cast to T cannot be checked at runtime because of type erasure, and create ignores
         * modelClass, so a request for any other ViewModel class fails when the caller uses the
         * result.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a new instance on every call, and ViewModelProvider decides whether an
            // existing instance is reused.
            return UpMusicViewModel(
                repository = repository,
                playbackController = playbackController,
                panelClientSessionManager = panelClientSessionManager,
                subscriptionExpiryReminderManager = subscriptionExpiryReminderManager,
                audioEffectsEngine = audioEffectsEngine,
                listeningStatsStore = listeningStatsStore,
                castCoordinator = castCoordinator,
                gestureControlEngine = gestureControlEngine,
                searchHistoryStore = searchHistoryStore
            ) as T
        }
    }
}
