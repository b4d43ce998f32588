/*
 * Exposes the app's shared state to the UI and routes user actions to the session manager and
 * repository. Each source flow from the application container is turned into a `StateFlow` with a
 * default value so the UI always has something to read. Sign-in actions follow the same order on
 * success: sync the panel catalog, then the cloud library, then send a heartbeat. Cloud listeners
 * set in `init` feed preferences and playback resume data back on the main thread.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.UpMusicApplication
import com.example.data.panel.ClientAuthState
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.CloudLikesState
import com.example.data.panel.CloudPlaybackResumeState
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelSyncUiState
import com.example.data.panel.SubscriptionExpiryUiState
import com.example.data.repository.MusicRepository
import com.example.playback.AudioEffectsUiState
import com.example.playback.GestureSettingsUiState
import com.example.playback.PlaybackProgressState
import com.example.playback.PlaybackUiState
import com.example.playback.cast.CastPlaybackUiState
import com.example.ui.components.PlanCheckoutUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class UpMusicViewModel(application: Application) : ViewModel() {
    /**
     * Property initializers run in declaration order, so these two fields must stay above every
     * flow that reads them, or those flows would see null during construction. The cast throws
     * `ClassCastException` if the `Application` is not an `UpMusicApplication`.
     */
    private val repository: MusicRepository = (application as UpMusicApplication).container.repository
    private val panelClientSessionManager: PanelClientSessionManager =
        (application as UpMusicApplication).container.panelClientSessionManager

    /**
     * Starts empty; only `activateClientWithCode` and `refreshClientStatus` write a message here.
     */
    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Read by `refreshClientStatus` through `hasSyncedOnce` to choose between a full catalog sync
     * and a feed refresh.
     */
    private val _panelState = MutableStateFlow(PanelSyncUiState())
    val panelState: StateFlow<PanelSyncUiState> = _panelState.asStateFlow()

    /**
     * `SharingStarted.Eagerly` starts collecting as soon as the view model is built and keeps
     * collecting until `viewModelScope` is cancelled. The same holds for every eager flow below,
     * so their values are current even before the UI subscribes.
     */
    val dismissedOptionalUpdateKey: StateFlow<String> =
        (application as UpMusicApplication).container.pushPreferences.dismissedOptionalPanelVersionKey
            .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val searchQuery: StateFlow<String> = repository.searchQuery
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val searchHistory: StateFlow<List<String>> = repository.searchHistory
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val searchFilter: StateFlow<SearchFilter> = repository.searchFilter
        .stateIn(viewModelScope, SharingStarted.Eagerly, SearchFilter.All)

    val libraryTab: StateFlow<LibraryTab> = repository.libraryTab
        .stateIn(viewModelScope, SharingStarted.Eagerly, LibraryTab.Playlists)

    val liveRadiosState: StateFlow<LiveRadiosUiState> = repository.liveRadiosState
        .stateIn(viewModelScope, SharingStarted.Eagerly, LiveRadiosUiState())

    val artistProfileState: StateFlow<ArtistProfileUiState> = repository.artistProfileState
        .stateIn(viewModelScope, SharingStarted.Eagerly, ArtistProfileUiState())

    val planCheckoutState: StateFlow<PlanCheckoutUiState> = repository.planCheckoutState
        .stateIn(viewModelScope, SharingStarted.Eagerly, PlanCheckoutUiState())

    val playbackState: StateFlow<PlaybackUiState> =
        (application as UpMusicApplication).container.playbackManager.playbackState
            .stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackUiState())

    val playbackProgress: StateFlow<PlaybackProgressState> =
        (application as UpMusicApplication).container.playbackManager.playbackProgress
            .stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackProgressState())

    val audioEffectsState: StateFlow<AudioEffectsUiState> =
        (application as UpMusicApplication).container.playbackManager.audioEffectsState
            .stateIn(viewModelScope, SharingStarted.Eagerly, AudioEffectsUiState())

    val castState: StateFlow<CastPlaybackUiState> =
        (application as UpMusicApplication).container.playbackManager.castState
            .stateIn(viewModelScope, SharingStarted.Eagerly, CastPlaybackUiState())

    val gestureSettings: StateFlow<GestureSettingsUiState> =
        (application as UpMusicApplication).container.playbackManager.gestureSettings
            .stateIn(viewModelScope, SharingStarted.Eagerly, GestureSettingsUiState())

    val clientAuthState: StateFlow<ClientAuthState> = panelClientSessionManager.authState
        .stateIn(viewModelScope, SharingStarted.Eagerly, ClientAuthState())

    val subscriptionExpiryState: StateFlow<SubscriptionExpiryUiState> = panelClientSessionManager.subscriptionExpiryState
        .stateIn(viewModelScope, SharingStarted.Eagerly, SubscriptionExpiryUiState())

    val cloudLikesState: StateFlow<CloudLikesState> =
        (application as UpMusicApplication).container.cloudLibraryManager.cloudState
            .stateIn(viewModelScope, SharingStarted.Eagerly, CloudLikesState())

    val downloadedTrackIds: StateFlow<Set<String>> = repository.downloadedTrackIds
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val activeDownloads: StateFlow<Map<String, Float>> = repository.activeDownloads
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val vaultUsedBytes: StateFlow<Long> = repository.vaultUsedBytes
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    /**
     * A fixed constant rather than a flow, so it never changes while the view model lives.
     */
    val vaultMaxBytes: Long = MusicRepository.DEFAULT_VAULT_MAX_BYTES

    val favoriteTrackIds: StateFlow<Set<String>> = repository.observeFavoriteTrackIds()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val playlistSummaries: StateFlow<List<com.example.data.local.PlaylistSummaryRow>> =
        repository.observePlaylistSummaries()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * `combine` emits nothing until all four sources have emitted once, so `HomeUiState()` stands
     * in until then. The downloaded IDs are ignored, but each change to them still rebuilds the
     * state from the latest status, rails and auth.
     */
    val homeState: StateFlow<HomeUiState> = combine(
        repository.panelStatusState,
        repository.homeRails,
        panelClientSessionManager.authState,
        repository.downloadedTrackIds
    ) { status, rails, auth, _ ->
        HomeUiState(
            panelStatus = status,
            rails = rails,
            clientSigningIn = auth.isSigningIn
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        HomeUiState()
    )

    /**
     * The array form of `combine` delivers the values in argument order. For example, index 0 is
     * the storage preferences and index 4 is the (status, photos) pair built by the nested
     * `combine`. Reordering the arguments breaks the casts below.
     */
    val libraryState: StateFlow<LibraryUiState> = combine(
        repository.storagePreferences,
        repository.favoriteEntries,
        repository.observeFavoriteTrackIds(),
        repository.downloadedTracks,
        combine(repository.panelStatusState, repository.hiddenPhotos) { status, photos ->
            status to photos
        }
    ) { values ->
        val storage = values[0] as StoragePreferencesState
        // Generic casts check only the raw type. A list of the wrong element type would pass here
        // and fail later, when the elements are read.
        @Suppress("UNCHECKED_CAST")
        val favoriteEntries = values[1] as List<Favorite>
        @Suppress("UNCHECKED_CAST")
        val favoriteIds = values[2] as Set<String>
        @Suppress("UNCHECKED_CAST")
        val downloaded = values[3] as List<Track>
        @Suppress("UNCHECKED_CAST")
        val statusAndPhotos = values[4] as Pair<PanelStatus, List<HiddenPhoto>>
        LibraryUiState(
            storagePreferences = storage,
            favoriteRows = favoriteEntries,
            favoriteTrackIds = favoriteIds,
            downloadedTracks = downloaded,
            panelStatus = statusAndPhotos.first,
            photos = statusAndPhotos.second
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, LibraryUiState())

    /**
     * Unlike the eager flows, this one stops its upstream 5 seconds after the last subscriber
     * leaves and restarts when a new one arrives. The last value is kept in the meantime.
     */
    val listenerStatsState: StateFlow<ListenerStatsUiState> = repository.observeListenerStats()
        .map(ListenerStatsUiState::fromSummary)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ListenerStatsUiState())

    private val cloudLibraryManager = (application as UpMusicApplication).container.cloudLibraryManager

    init {
        // Both listeners launch in `viewModelScope`, so callbacks that arrive after the view model
        // is cleared never run. `Main.immediate` runs the block at once when the callback is
        // already on the main thread, instead of queuing it.
        listenerOwner = this
        // Cloud callbacks may arrive off the main thread; state is applied on the main dispatcher.
        cloudLibraryManager.setOnCloudPreferencesListener { cloudPrefs: CloudLibraryPreferences ->
            viewModelScope.launch(Dispatchers.Main.immediate) {
                applyCloudPrefs(cloudPrefs)
            }
        }
        cloudLibraryManager.setOnPlaybackResumeListener { resumeState: CloudPlaybackResumeState ->
            viewModelScope.launch(Dispatchers.Main.immediate) {
                restorePlayback(resumeState)
            }
        }
    }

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

    override fun onCleared() {
        if (listenerOwner === this) {
            listenerOwner = null
            cloudLibraryManager.setOnCloudPreferencesListener { _: CloudLibraryPreferences -> }
            cloudLibraryManager.setOnPlaybackResumeListener { _: CloudPlaybackResumeState -> }
        }
        super.onCleared()
    }

    private companion object {
        private var listenerOwner: UpMusicViewModel? = null
    }
}
