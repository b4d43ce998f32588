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
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlaylistSummaryRow
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelSyncUiState
import com.example.data.panel.SubscriptionExpiryReminderManager
import com.example.data.repository.MusicRepository
import com.example.data.search.SearchHistoryStore
import com.example.data.stats.ListeningStatsStore
import com.example.playback.AudioEffectsEngine
import com.example.playback.GestureControlEngine
import com.example.playback.PlaybackController
import com.example.playback.cast.CastAndRouteCoordinator
import com.example.ui.components.PlanCheckoutUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class UpMusicViewModel(
    private val repository: MusicRepository,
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
        private val MULTI_SPACE_REGEX = Regex("\\s+")
    }

    // Statuses
    private val _statusMessage = MutableStateFlow<String?>(null)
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
     * radios; filteredCount starts equal to totalCount because no search filter has been applied
     * yet.
     */
    private val _liveRadiosState = MutableStateFlow(
        LiveRadiosUiState(
            liveRadios = repository.panelLiveRadios.value,
            liveRadioStates = repository.panelLiveRadioStates.value,
            liveRadioGenres = repository.panelLiveRadioGenres.value,
            totalCount = repository.panelLiveRadiosTotalCount.value.toInt(),
            filteredCount = repository.panelLiveRadiosTotalCount.value.toInt()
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
    private val _planCheckoutState = MutableStateFlow(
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
    val homeState: StateFlow<HomeUiState> = combine(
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
    ) { arr ->
        val panelSync = arr[6] as PanelSyncUiState
        // The disliked-tracks playlist is dropped by name, and the panel entries use safe casts
        // with empty or zero fallbacks, so a null panel value yields an empty section instead of a
        // crash; flowOn(Dispatchers.Default) keeps this mapping and filtering off the main thread.
        @Suppress("UNCHECKED_CAST")
        HomeUiState(
            trackCount = arr[0] as Int,
            favoriteCount = arr[1] as Int,
            homeRecentTracks = arr[2] as List<Track>,
            recentlyPlayed = arr[3] as List<RecentTrackRow>,
            homeAlbums = arr[4] as List<com.example.data.local.albums.AlbumSummary>,
            playlistSummaries = (arr[5] as List<PlaylistSummaryRow>).filterNot { it.name == repository.dislikedTracksPlaylistName },
            isPanelSyncing = panelSync.isSyncing,
            panelHomeFeed = arr[7] as? PanelHomeNetworkResult,
            panelRadios = arr[8] as? List<PanelRadioItem> ?: emptyList(),
            liveRadios = arr[9] as? List<PanelRadioItem> ?: emptyList(),
            totalLiveRadiosCount = (arr[10] as? Int) ?: 0
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeUiState())

    init {
        // Repository callbacks feed cloud changes back in: a playlist change starts a non-full
        // library sync, and playback progress is converted into a CloudPlaybackState and applied
        // to the repository.
        repository.setCloudSyncCallbacks(
            onPlaylistsChanged = { syncCloudLibraryInBackground(forceFull = false) },
            onPlaybackProgress = { resumeState ->
                viewModelScope.launch {
                    // A null resume state carries nothing to apply, so the coroutine ends without
                    // touching the repository.
                    if (resumeState == null) return@launch
                    // With no timestamp, the current time is used, so the resume entry is treated
                    // as having just been updated.
                    val ts = resumeState.progressUpdatedAt ?: System.currentTimeMillis()
                    repository.applyCloudPlaybackResume(
                        CloudPlaybackState(
                            lastTrackId = resumeState.trackId,
                            progressUpdatedAt = ts,
                            lastProgressMs = resumeState.positionMs,
                            durationMs = resumeState.durationMs
                        )
                    )
                }
            }
        )
        // The steps run one after another in one coroutine: legacy tracks are purged and the
        // offline vault reconciled before the session is checked with a forced refresh, and only a
        // session check returning true leads to the catalog sync, library sync and heartbeat.
        viewModelScope.launch {
            repository.purgeLegacyNonPanelTracksIfNeeded()
            repository.reconcileOfflineVault()
            if (panelClientSessionManager.checkSessionStatus(forceRefresh = true)) {
                syncPanelCatalog(showToastOnSuccess = false, forceRefresh = false)
                syncCloudLibraryInBackground(forceFull = false)
                panelClientSessionManager.sendHeartbeat(silent = false)
            }
        }
        viewModelScope.launch {
            // Every gesture feedback from the playback controller is passed to the gesture engine
            // for display, for as long as viewModelScope lives.
            playbackController.gestureFeedback.collect { feedback ->
                gestureControlEngine.showFeedback(feedback)
            }
        }
        viewModelScope.launch {
            // When a new plan list arrives, the current selection is kept only if its id is still
            // in the list; otherwise pickDefaultPlanId chooses again. For example, a selected "b"
            // with new plans [a, c] falls back to the default of [a, c]. Any earlier error message
            // is cleared.
            repository.panelPlans.collect { plans ->
                _planCheckoutState.update { current ->
                    val selected = current.selectedPlanId?.takeIf { id -> plans.any { it.id == id } }
                        ?: pickDefaultPlanId(plans)
                    current.copy(plans = plans, selectedPlanId = selected, errorMessage = null)
                }
            }
        }

        viewModelScope.launch {
            // Each logged-in emission starts a background library sync, and the heartbeat runs in
            // a child launch so the collector is not held up waiting for it.
            panelClientSessionManager.authState.collect { authState ->
                if (authState.isLoggedIn) {
                    syncCloudLibraryInBackground(forceFull = false)
                    launch {
                        panelClientSessionManager.sendHeartbeat(silent = false)
                    }
                }
            }
        }
    }

    /**
     * Merges seven flows by array index, as in homeState, and also builds trackById with
     * associateBy so tracks can be looked up by id; if two tracks share an id, the later one wins.
     * vaultMaxBytes is read from the repository on each emission instead of being combined.
     */
    val libraryState: StateFlow<LibraryUiState> = combine(
        repository.allTracks,
        repository.favoriteTracks,
        repository.recentlyPlayed,
        repository.playlistsWithTracks,
        _statusMessage,
        repository.downloadedTrackIds,
        repository.vaultUsedBytes
    ) { arr ->
        val allTracks = arr[0] as List<Track>
        @Suppress("UNCHECKED_CAST")
        LibraryUiState(
            allTracks = allTracks,
            trackById = allTracks.associateBy { it.id },
            favoriteTracks = arr[1] as List<Track>,
            recentlyPlayed = arr[2] as List<RecentTrackRow>,
            playlistWithTracks = arr[3] as List<Pair<Playlist, List<Track>>>,
            statusMessage = arr[4] as String?,
            downloadedTrackIds = arr[5] as Set<String>,
            vaultUsedBytes = arr[6] as Long,
            vaultMaxBytes = repository.vaultMaxBytes
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LibraryUiState(vaultMaxBytes = repository.vaultMaxBytes))

    /**
     * offlineCount is the size of the downloaded id set, so it follows every download or removal;
     * the other fields are passed through in the order of the combined flows.
     */
    val listenerStatsState: StateFlow<ListenerStatsUiState> = combine(
        listeningStatsStore.stats,
        repository.totalTrackPlays,
        repository.favoriteCount,
        repository.downloadedTrackIds,
        repository.topArtists,
        repository.topGenres,
        repository.mostPlayedTracks,
        repository.recentlyPlayed
    ) { arr ->
        ListenerStatsUiState(
            stats = arr[0] as com.example.data.stats.ListenerStats,
            totalTrackPlays = arr[1] as Int,
            favoriteCount = arr[2] as Int,
            offlineCount = (arr[3] as Set<*>).size,
            topArtists = arr[4] as List<com.example.CompactTrackItem>,
            topGenres = arr[5] as List<com.example.CompactTrackItem>,
            mostPlayed = arr[6] as List<com.example.CompactTrackItem>,
            recentActivity = arr[7] as List<com.example.CompactTrackItem>
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ListenerStatsUiState())

}
