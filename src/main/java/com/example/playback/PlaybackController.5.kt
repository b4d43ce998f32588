/*
 * Drives a media player from three entry points: plain track queues, generated radios that resolve
 * into a queue, and live radio streams. Each entry point first cancels pending restore,
 * radio-startup, radio-refill and queue-prepare jobs and clears radio and live-failover state, so
 * the newest request wins. The UI state and progress flows are updated right away, before the
 * player is touched. Then the controller receives media items, prepares, and either plays or,
 * during an external control session reported by the cast coordinator, stays paused and passes the
 * new queue to that coordinator. History is written to the repository on the IO dispatcher without
 * waiting for it.
 */
package com.example.playback

import android.content.Context
import androidx.media3.common.Player
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.repository.MusicRepository
import com.example.playback.cast.CastAndRouteCoordinator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PlaybackController(
    private val context: Context,
    private val repository: MusicRepository,
    private val scope: CoroutineScope
) {
    /**
     * Marked volatile because it is read inside coroutines that may run on threads other than the
     * one that assigns it.
     */
    @Volatile
    private var castCoordinator: CastAndRouteCoordinator? = null
    private var liveErrorCallback: ((String) -> Unit)? = null
    /**
     * Position in liveFailoverUrls; reset to 0 whenever a new stream list is installed.
     */
    private var liveFailoverIndex = 0
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    private var queuePrepareJob: Job? = null
    private var radioRefillJob: Job? = null
    private var radioStartupJob: Job? = null
    private var restoreJob: Job? = null
    private var suppressNextTransitionPlayRecord = false
    private var userStartedPlayback = false
    /**
     * Writable state stays private; callers only see the read-only state flow below.
     */
    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    private val _progressState = MutableStateFlow(PlaybackProgressState())
    private val radioServedIds = ArrayList<String>()
    /**
     * Concurrent map because it is written on the calling thread and may be read from coroutines
     * on other dispatchers.
     */
    private val trackLookup: MutableMap<String, TrackEntity> = ConcurrentHashMap()
    private var liveFailoverUrls: List<String> = emptyList()
    private var liveRadioDial: List<PanelLiveRadioItem> = emptyList()

    fun playQueue(tracks: List<TrackEntity>, startIndex: Int, shuffle: Boolean) {
        // An empty list is ignored entirely, so no earlier state is cleared.
        if (tracks.isEmpty()) return
        userStartedPlayback = true
        pendingRestoredSnapshot = null
        suppressNextTransitionPlayRecord = false
        restoreJob?.cancel()
        radioStartupJob?.cancel()
        radioRefillJob?.cancel()
        radioServedIds.clear()
        liveFailoverUrls = emptyList()
        liveFailoverIndex = 0
        liveErrorCallback = null
        // The list is non-empty here, so lastIndex is at least 0; with 3 tracks, a startIndex of 7
        // becomes 2 and -1 becomes 0.
        val safeStartIndex = startIndex.coerceIn(0, tracks.lastIndex)
        // Only a window of at most 250 tracks around the start index is handed to the player.
        val (windowTracks, windowStartIndex) = sliceQueueWindow(tracks, safeStartIndex, 250)
        // Every windowed track is cached by id, replacing any earlier entry with the same id.
        windowTracks.forEach { track -> trackLookup[track.id] = track }
        // The UI shows the chosen track immediately, before the player has loaded anything, and
        // any active radio or live radio is cleared.
        _state.update { current ->
            current.copy(
                currentTrack = windowTracks[windowStartIndex],
                queue = windowTracks,
                currentIndex = windowStartIndex,
                shuffleEnabled = shuffle,
                activeRadio = null,
                activeLiveRadio = null
            )
        }
        _progressState.value = PlaybackProgressState(
            positionMs = 0L,
            durationMs = windowTracks[windowStartIndex].durationMs
        )
        schedulePersistSession(0L)
        // Cancels a previous prepare still in flight, so an older queue cannot overwrite this one
        // on the controller.
        queuePrepareJob?.cancel()

        queuePrepareJob = scope.launch {
            // Conversion to media items runs off the calling thread, since the window can hold up
            // to 250 tracks.
            val mediaItems = withContext(Dispatchers.Default) {
                windowTracks.map { it.toMediaItem() }
            }
            // Read once before entering the controller block, so both branches act on the same
            // answer.
            val isExternal = castCoordinator?.isExternalControlSession() == true
            withController { controller ->
                controller.setShuffleModeEnabled(shuffle)
                controller.setMediaItems(mediaItems, windowStartIndex, 0L)
                controller.prepare()
                // With an external target in control, the local player stays paused and the
                // coordinator is told about the new queue instead.
                if (isExternal) {
                    controller.playWhenReady = false
                    controller.pause()
                    castCoordinator?.handleNewLocalQueueOnExternalTarget { }
                } else {
                    controller.play()
                }
            }
        }
        // Fire-and-forget: only the window, not the full list, is recorded, with the start index
        // relative to that window.
        scope.launch(Dispatchers.IO) {
            repository.recordQueueStart(
                tracks = windowTracks,
                startIndex = windowStartIndex
            )
        }
    }

    fun startRadio(
        radio: PanelRadioItem,
        onError: (String) -> Unit = {}
    ) {
        userStartedPlayback = true
        pendingRestoredSnapshot = null
        suppressNextTransitionPlayRecord = false
        restoreJob?.cancel()
        radioStartupJob?.cancel()
        radioRefillJob?.cancel()
        // Unlike playQueue, this also cancels a pending queue prepare right away, before any
        // tracks are known.
        queuePrepareJob?.cancel()
        radioServedIds.clear()
        liveFailoverUrls = emptyList()
        liveFailoverIndex = 0
        liveErrorCallback = null
        // Falls back to the genre, then to the id, when the radio has no key of its own.
        val radioIdentityKey = radio.key.ifBlank { radio.genre.ifBlank { radio.id } }
        // The last argument is true only when the radio came without initial tracks and must be
        // loaded from the repository.
        val activeRadio = ActiveRadioUiState(
            radio.id,
            radioIdentityKey,
            radio.name,
            radio.genre,
            radio.artists,
            radio.coverUrl,
            radio.initialTracks.isEmpty()
        )
        // Published first so the UI can show the radio while its tracks are still loading.
        _state.update { current ->
            current.copy(
                activeRadio = activeRadio,
                activeLiveRadio = null
            )
        }
        radioStartupJob = scope.launch {
            val tracks = radio.initialTracks.ifEmpty {
                withContext(Dispatchers.IO) { repository.loadRadioTracks(radioIdentityKey) }
            }
            // When neither the item nor the repository supplies tracks, the radio marker is
            // removed and onError receives a failure message.
            if (tracks.isEmpty()) {
                _state.update { current -> current.copy(activeRadio = null) }
                onError("Não foi possível carregar a rádio ${radio.name}.")
                return@launch
            }
            // Cleared before calling playQueue, which cancels radioStartupJob; otherwise this
            // running coroutine would cancel itself.
            radioStartupJob = null
            playQueue(
                tracks = tracks,
                startIndex = 0,
                shuffle = true
            )
            // Needed because playQueue resets activeRadio to null.
            _state.update { current -> current.copy(activeRadio = activeRadio) }
        }
    }

    fun startLiveRadio(
        liveRadio: PanelLiveRadioItem,
        availableStations: List<PanelLiveRadioItem> = emptyList(),
        onError: (String) -> Unit = {}
    ) {
        val failoverUrls = liveRadio.orderedFailoverUrls()
        val selectedStreamUrl = failoverUrls.firstOrNull()
        // Checked before any state is reset, so a station without a usable URL leaves the current
        // playback untouched.
        if (selectedStreamUrl.isNullOrBlank()) {
            onError("Link da rádio ao vivo indisponível no momento.")
            return
        }

        userStartedPlayback = true
        pendingRestoredSnapshot = null
        suppressNextTransitionPlayRecord = false
        restoreJob?.cancel()
        radioStartupJob?.cancel()
        radioRefillJob?.cancel()
        queuePrepareJob?.cancel()
        radioServedIds.clear()
        // A new station list replaces the dial; with none given, the old dial is kept if it
        // already contains this station, otherwise the dial becomes just this station.
        liveRadioDial = when {
            availableStations.isNotEmpty() -> availableStations
            liveRadioDial.any { it.id == liveRadio.id } -> liveRadioDial
            else -> listOf(liveRadio)
        }
        liveFailoverUrls = failoverUrls
        liveFailoverIndex = 0
        // Stored alongside the failover list and index, unlike playQueue and startRadio, which
        // clear it.
        liveErrorCallback = onError

        // A single-item track whose id is prefixed with live_radio:, zero duration, and the first
        // failover URL as its URI.
        val liveTrack = TrackEntity(
            id = "live_radio:${liveRadio.id}",
            title = liveRadio.name,
            artist = liveRadio.subtitleLabel,
            album = liveRadio.frequency.ifBlank { liveRadio.genre.ifBlank { "Rádio Ao Vivo" } },
            durationMs = 0L,
            dateAddedSeconds = 0L,
            localUri = selectedStreamUrl,
            mimeType = "audio/mpeg",
            originKey = "upmusic-panel://live-radio",
            originLabel = "AO VIVO",
            sourceType = "LIVE_RADIO",
            coverUrl = liveRadio.coverUrl,
            genre = liveRadio.genre.takeIf { it.isNotBlank() }
        )
        trackLookup[liveTrack.id] = liveTrack
        val activeLiveRadio = ActiveLiveRadioUiState(
            liveRadioId = liveRadio.id,
            name = liveRadio.name,
            genre = liveRadio.genre,
            city = liveRadio.city,
            state = liveRadio.state,
            frequency = liveRadio.frequency,
            description = liveRadio.description,
            coverUrl = liveRadio.coverUrl,
            streamUrl = selectedStreamUrl,
            primaryStreamUrl = liveRadio.proxyStreamUrl,
            hlsStreamUrl = liveRadio.hlsStreamUrl,
            backupStreamUrl = liveRadio.backupStreamUrl,
            isLive = liveRadio.isLive,
            usingHttpsProxy = liveRadio.usesHttpsProxy && selectedStreamUrl == liveRadio.proxyStreamUrl,
            isReconnecting = false
        )
        // A live stream forces shuffle and repeat off and speed to 1; the same values are applied
        // to the controller below.
        _state.update { current ->
            current.copy(
                currentTrack = liveTrack,
                queue = listOf(liveTrack),
                currentIndex = 0,
                shuffleEnabled = false,
                repeatMode = Player.REPEAT_MODE_OFF,
                playbackSpeed = 1f,
                activeRadio = null,
                activeLiveRadio = activeLiveRadio
            )
        }
        _progressState.value = PlaybackProgressState(
            positionMs = 0L,
            durationMs = 0L
        )
        schedulePersistSession(0L)
        // Built on the calling thread and sent straight to the controller, without the cancellable
        // job that playQueue uses.
        val mediaItem = liveTrack.toMediaItem()
        val isExternalControlSession = castCoordinator?.isExternalControlSession() == true
        withController { controller ->
            controller.setShuffleModeEnabled(false)
            controller.repeatMode = Player.REPEAT_MODE_OFF
            controller.setPlaybackSpeed(1f)
            controller.setMediaItems(listOf(mediaItem), 0, 0L)
            controller.prepare()
            if (isExternalControlSession) {
                controller.playWhenReady = false
                controller.pause()
                // Here the caller's onError is passed on, whereas playQueue passes an empty
                // callback.
                castCoordinator?.handleNewLocalQueueOnExternalTarget(onError)
            } else {
                controller.play()
            }
        }
        // History is recorded against the station id, not the synthetic track id.
        scope.launch(Dispatchers.IO) {
            repository.recordCloudHistory(
                entityType = "live_radio",
                entityId = liveRadio.id,
                title = liveRadio.name,
                subtitle = liveRadio.subtitleLabel
            )
        }
    }
}
