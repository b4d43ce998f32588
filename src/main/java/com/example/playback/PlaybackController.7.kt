/*
 * Keeps the player's UI state and progress in state flows and drives a media controller from a
 * main-thread scope whose supervisor job keeps one failed child from cancelling the others. An
 * external auto-playback request first cancels every pending restore, radio and queue job. It then
 * seeds the queue, radio context and live failover list synchronously, before any I/O runs.
 * Repository work follows on the IO dispatcher and switches back to main to hand media items to
 * the controller. Cloud shuffle and repeat preferences reach both the controller and the state,
 * except during radio sessions.
 */
package com.example.playback

import android.content.Context
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackController(
    private val appContext: Context,
) {
    /**
     * Main.immediate runs launched blocks at once when the caller is already on the main thread,
     * so the seeding below is not deferred to a later frame.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    private val _progressState = MutableStateFlow(PlaybackProgressState())
    private var mediaController: MediaController? = null
    private var suppressNextTransitionPlayRecord = false
    private var userStartedPlayback = false
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    private val radioServedIds = ArrayList<String>()
    private val trackLookup = mutableMapOf<String, TrackEntity>()
    private var liveFailoverUrls: List<String> = emptyList()
    private var liveFailoverIndex = 0
    private var liveRadioDial: List<PanelLiveRadioItem> = emptyList()
    private var restoreJob: Job? = null
    private var radioStartupJob: Job? = null
    private var radioRefillJob: Job? = null
    private var queuePrepareJob: Job? = null
    /**
     * Does nothing for an empty track list, which also guarantees lastIndex is at least 0 for the
     * clamp below.
     */
    fun syncExternalAutoPlayback(resolved: ResolvedAutoPlayback) {
        if (resolved.tracks.isEmpty()) return
        scope.launch {
            userStartedPlayback = true
            pendingRestoredSnapshot = null
            suppressNextTransitionPlayRecord = false
            restoreJob?.cancel()
            radioStartupJob?.cancel()
            radioRefillJob?.cancel()
            queuePrepareJob?.cancel()
            // Clamps an out-of-range start. For example, 7 with three tracks becomes 2, and -1
            // becomes 0.
            val startIndex = resolved.startIndex.coerceIn(0, resolved.tracks.lastIndex)
            val startTrack = resolved.tracks[startIndex]
            // Keyed by id, so a later track with the same id replaces an earlier entry.
            resolved.tracks.forEach { track -> trackLookup[track.id] = track }
            val live = resolved.activeLiveRadio
            // Served ids are rebuilt from scratch and are recorded only when a radio is active.
            radioServedIds.clear()
            if (resolved.activeRadio != null) recordRadioServedIds(resolved.tracks)
            if (live != null) {
                // An empty station list leaves the previous dial in place rather than clearing it.
                if (resolved.availableLiveStations.isNotEmpty()) {
                    liveRadioDial = resolved.availableLiveStations
                }
                liveFailoverUrls = buildFailoverUrls(
                    live.streamUrl,
                    live.proxyStreamUrl,
                    live.backupStreamUrl,
                    live.hlsStreamUrl
                )
                // Resetting to 0 makes failover start again from the first URL of the new list.
                liveFailoverIndex = 0
            } else {
                liveFailoverUrls = emptyList()
                liveFailoverIndex = 0
            }
            // Live streams start at position 0 with duration 0. On-demand starts clamp negatives,
            // so -500 becomes 0.
            val startPosition = if (live != null) 0L else resolved.startPositionMs.coerceAtLeast(0L)
            val startDuration = if (live != null) 0L else startTrack.durationMs
            _state.update {
                it.copy(
                    currentTrack = startTrack,
                    queue = resolved.tracks,
                    queueIndex = startIndex,
                    activeRadio = resolved.activeRadio,
                    activeLiveRadio = live,
                )
            }
            _progressState.value = PlaybackProgressState(
                positionMs = startPosition,
                durationMs = startDuration,
            )
            schedulePersistSession(startPosition)
            queuePrepareJob = scope.launch(Dispatchers.IO) {
                val repo = TrackRepository(appContext)
                val baseRadio = resolved.activeRadio
                if (baseRadio != null) {
                    var enrichedRadio: ActiveRadioUiState = baseRadio
                    // Reason tags are fetched only when the radio has none. runCatching keeps the
                    // base radio if that lookup throws.
                    if (baseRadio.allReasons.isEmpty()) {
                        runCatching {
                            enrichedRadio = repo.withRadioReasonTags(
                                sourceTrack = resolved.radioSourceTrack,
                                radioContext = baseRadio,
                            )
                        }
                    }
                    repo.persistRadioContext(resolved.tracks, enrichedRadio)
                }
                // When the start track has neither URL, getPlayableTrack is called here before
                // warm-up and then called again below.
                if (startTrack.streamPrefetchUrl.isNullOrBlank() && startTrack.sourceUrl.isNullOrBlank()) {
                    repo.getPlayableTrack(startTrack)
                }
                warmUpAutoPlaybackPlayables(appContext, resolved, startIndex)
                val freshStart = repo.getPlayableTrack(startTrack)
                withContext(Dispatchers.Main) {
                    // A non-live result applies only while the start track is still current, or no
                    // track is set. This way a skip made during the I/O is not overwritten.
                    val applicable =
                        live != null ||
                            (_state.value.currentTrack?.id ?: startTrack.id) == startTrack.id
                    if (freshStart != null && applicable) {
                        if (live == null) {
                            _state.update { it.copy(currentTrack = freshStart) }
                        }
                        mediaController?.apply {
                            if (live != null) {
                                // Live playback loads the whole queue at startIndex from position
                                // 0. On-demand playback loads the whole queue with the refreshed
                                // start track at startIndex from the requested position.
                                setMediaItems(resolved.tracks.map { it.toStableMediaItem() }, startIndex, 0)
                            } else {
                                setMediaItems(
                                    resolved.tracks.mapIndexed { i, t ->
                                        (if (i == startIndex) freshStart else t).toStableMediaItem()
                                    },
                                    startIndex,
                                    startPosition
                                )
                            }
                            prepare()
                            play()
                        }
                    }
                }
            }
        }
    }
    fun applyCloudPreferences(shuffle: Boolean? = null, repeatMode: Int? = null) {
        scope.launch {
            val st = _state.value
            // Radio and live radio sessions keep their own shuffle and repeat settings.
            if (st.activeRadio != null || st.activeLiveRadio != null) return@launch
            val c = mediaController
            if (shuffle != null) {
                // runCatching lets the state update even if the controller rejects the value. With
                // no controller, only the state changes.
                runCatching { c?.shuffleModeEnabled = shuffle }
                _state.update { it.copy(shuffleEnabled = shuffle) }
            }
            if (repeatMode != null) {
                runCatching { c?.repeatMode = repeatMode }
                _state.update { it.copy(repeatMode = repeatMode) }
            }
        }
    }
}
