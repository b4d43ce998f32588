/*
 * Turns UI actions into calls on the playback controller and the music repository, and exposes
 * playback and home-screen state as StateFlows. Playback commands go straight to the controller,
 * while library, like and download work runs in viewModelScope coroutines. Short feedback strings
 * land in _statusMessage, and later results overwrite earlier ones. Shuffle and repeat changes
 * read the playback state to work out the value pushed to cloud preferences.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.example.data.local.TrackEntity
import com.example.data.offline.DownloadTrackOutcome
import com.example.data.panel.CloudLikeTargetType
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.repository.MusicRepository
import com.example.playback.PlaybackController
import com.example.playback.PlaybackUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes its repository and controller through the constructor. Every playback call is delegated to
 * the controller, and repository suspend calls are launched in viewModelScope, so they are
 * cancelled when the ViewModel is cleared.
 */
class UpMusicViewModel(
    private val repository: MusicRepository,
    private val playbackController: PlaybackController
) : ViewModel() {
    // ── Player ────────────────────────────────────────────────────────
    val playbackState: StateFlow<PlaybackUiState> =
        playbackController.uiState.stateIn(viewModelScope, SharingStarted.Eagerly, PlaybackUiState())

    // Transient UI feedback (errors, confirmations)
    private val _statusMessage = MutableStateFlow<String?>(null)

    // ── Live Radio by UpMusic Panel ───────────────────────────────────
    private val _liveRadiosState = MutableStateFlow(LiveRadiosUiState())
    /**
     * Emits only after all four sources have emitted at least once, and until then holds an empty
     * HomeUiState. It keeps the upstream alive for 30 seconds after the last subscriber leaves.
     */
    private val homeState: StateFlow<HomeUiState> =
        combine(homeTracks, currentUser, liveRadiosFlow, favoriteTracks) { tracks, user, radios, favorites ->
            HomeUiState(recentTracks = tracks, user = user, liveRadios = radios, favoriteTracks = favorites)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(30_000), HomeUiState())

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
            radio = liveRadio,
            stationList = contextStations,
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
        playbackController.playQueue(tracks, startIndex, shuffleEnabled = shuffle)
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
                playbackController.playQueue(tracks, startIndex = 0, shuffleEnabled = false)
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
        pushCurrentCloudPreferences(shuffle = !playbackState.value.shuffleEnabled)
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
        pushCurrentCloudPreferences(repeatMode = nextMode)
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
        if (repository.getActiveDownloads().value.containsKey(track.id)) return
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

}

/**
 * Combined home snapshot. The defaults are the initial value before every source has emitted.
 */
data class HomeUiState(
    val recentTracks: List<TrackEntity> = emptyList(),
    val user: UpMusicUser? = null,
    val liveRadios: List<PanelLiveRadioItem> = emptyList(),
    val favoriteTracks: List<TrackEntity> = emptyList()
)

/**
 * Live-radio screen state. playLiveRadio reads its stations as the fallback context list.
 */
data class LiveRadiosUiState(
    val isLoading: Boolean = false,
    val stations: List<PanelLiveRadioItem> = emptyList(),
    val activeStation: PanelLiveRadioItem? = null,
    val error: String? = null,
    val isOffline: Boolean = false
)
