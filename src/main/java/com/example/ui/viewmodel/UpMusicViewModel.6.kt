/*
 * Holds the screen state for music search, the library tabs, status messages, panel catalog sync
 * and a paged live-radio directory, and exposes the repository's track and playlist flows without
 * changing them. syncPanelCatalog runs in viewModelScope and folds the repository's sync result
 * into a new PanelSyncUiState, deriving from the reported versions whether an update is optional
 * or mandatory. It may then start a library sync in the background. Each live-radio filter setter
 * first changes _liveRadiosState and then reloads page 1, and the search-query setter waits until
 * typing stops before it reloads.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelJsonParser
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelSyncUiState
import com.example.data.repository.MusicRepository
import com.example.data.search.SearchHistoryStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class UpMusicViewModel : ViewModel() {
    /**
     * These lateinit fields must be assigned before any method that reads them is called, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var repository: MusicRepository
    private lateinit var panelClientSessionManager: PanelClientSessionManager

    private lateinit var searchHistoryStore: SearchHistoryStore

    private lateinit var _searchQuery: MutableStateFlow<String>
    private lateinit var _searchFilter: MutableStateFlow<SearchFilter>
    private lateinit var _libraryTab: MutableStateFlow<LibraryTab>
    private lateinit var _statusMessage: MutableStateFlow<String?>
    private lateinit var _panelState: MutableStateFlow<PanelSyncUiState>
    private val _dismissedOptionalUpdateKey = MutableStateFlow<String?>(null)
    /**
     * Only the most recent pending query reload is kept here, so each new keystroke can cancel the
     * previous one.
     */
    private var liveRadiosSearchDebounceJob: Job? = null
    private val _liveRadiosState = MutableStateFlow(LiveRadiosUiState())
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
                        isConnected = true,
                        revision = proof.revision,
                        streamingPriority = proof.streamingPriority,
                        lastSyncedAt = proof.syncedAt,
                        maintenanceMode = proof.maintenanceMode,
                        maintenanceMessage = proof.maintenanceMessage,
                        forceUpdate = mandatoryUpdate,
                        updateAvailable = clientPredatesSync,
                        minVersion = proof.minVersion,
                        currentVersion = proof.currentVersion,
                        updateUrl = resolvedUrl,
                        updateMessage = proof.updateMessage,
                        trackCount = proof.trackCount,
                        catalogCount = proof.catalogCount,
                        playlistCount = proof.playlistCount,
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
                    // sync flag, the connection flag and the error text change.
                    _panelState.update {
                        it.copy(
                            isSyncing = false,
                            isConnected = false,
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
        _liveRadiosState.update { it.copy(searchQuery = query) }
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
                searchQuery = "",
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

    companion object
}
