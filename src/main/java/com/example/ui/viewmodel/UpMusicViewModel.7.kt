/*
 * Holds the UI state for paged live-radio browsing and for artist profiles, and sends play
 * requests to the playback controller. Each kind of fetch keeps its own Job, so a new request can
 * cancel or skip the one still running. Live radios are fetched a page at a time and either
 * replace or extend the station list in one StateFlow. An artist profile is served from the
 * repository cache when one exists; otherwise local tracks are shown while the remote profile
 * loads, and the remote tracks are then merged with the stored local data.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelArtistProfile
import com.example.data.panel.PanelRadioItem
import com.example.data.repository.MusicRepository
import com.example.playback.PlaybackController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpMusicViewModel(
    private val repository: MusicRepository,
    private val playbackController: PlaybackController
) : ViewModel() {

    /**
     * Only one artist profile load runs at a time; every call to loadArtistProfile cancels this
     * job before it starts a new one.
     */
    private var artistProfileFetchJob: Job? = null
    /**
     * A refresh cancels this job, while an append is dropped as long as this job is still active.
     */
    private var liveRadiosFetchJob: Job? = null

    /**
     * Stays null until playRadio sets the tuning text, which the radio error callback may later
     * replace.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    private val _liveRadiosState = MutableStateFlow(LiveRadiosUiState())
    /**
     * The empty state: blank name, not loading, no profile, no tracks and no error.
     */
    private val _artistProfileState = MutableStateFlow(
        ArtistProfileUiState("", false, null, emptyList(), emptyList(), null)
    )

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
                else it.copy(isRefreshing = true, errorMessage = null)
            }

            try {
                val result = repository.fetchLiveRadiosPage(
                    page = page,
                    perPage = 40,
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
                        isRefreshing = false,
                        isLoadingMore = false,
                        currentPage = result.page,
                        totalPages = result.total,
                        totalPublished = maxOf(result.totalPublished, current.totalPublished),
                        canRequestMore = result.hasMore && result.liveRadios.isNotEmpty(),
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
                        isRefreshing = false,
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
                    requestedName = cached.artist.name,
                    loading = false,
                    profile = cached,
                    localTracks = mergedTracks,
                    catalogs = cached.catalogs,
                    errorMessage = null
                )
                // A cache hit finishes here without any remote fetch.
                return@launch
            }

            // Local tracks are shown with loading set while the remote profile is fetched.
            _artistProfileState.value = ArtistProfileUiState(
                requestedName = clean,
                loading = true,
                profile = null,
                localTracks = localTracks,
                catalogs = emptyList(),
                errorMessage = null
            )

            try {
                val fetched = repository.fetchArtistProfileOnDemand(
                    artistName = clean,
                    artistId = artistId,
                    onlyPublished = true,
                    forceRefresh = forceRefresh
                )
                // A null result shows an error only when there are no local tracks to display.
                if (fetched == null) {
                    _artistProfileState.update {
                        it.copy(
                            loading = false,
                            errorMessage = if (localTracks.isEmpty()) "Não foi possível carregar os detalhes deste artista." else null
                        )
                    }
                    return@launch
                }

                val mergedTracks = mergeRemoteArtistTracksWithLocal(fetched, localTracks)
                _artistProfileState.value = ArtistProfileUiState(
                    requestedName = fetched.artist.name,
                    loading = false,
                    profile = fetched,
                    localTracks = mergedTracks,
                    catalogs = fetched.catalogs,
                    errorMessage = null
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // requestedName and localTracks keep the values set before the fetch.
                _artistProfileState.update { it.copy(loading = false, errorMessage = formatPanelApiError(cause)) }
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
}
