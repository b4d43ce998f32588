/*
 * Wraps a media3 MediaController for the app's UI. A Player.Listener mirrors controller events
 * into a StateFlow of UI state and a separate progress flow, and schedules session persistence
 * after most changes. syncFromController is the one place that works out the current track, index,
 * flags, position and duration from the controller. Live radio errors step through a list of
 * failover URLs before giving up and reporting through a callback. Calls made before the
 * controller is connected are deferred by withController, which starts connecting only once.
 */
package com.example.playback

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.stats.ListeningStatsStore
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class PlaybackController(
    private val context: Context
) {
    /**
     * Main.immediate runs listener-driven work on the main thread without a redispatch when
     * already there; SupervisorJob keeps one failed IO launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val listeningStatsStore = ListeningStatsStore(context)
    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    /**
     * Position and duration are kept apart from _state; syncFromController and the pause handler
     * are the writers shown here.
     */
    private val _progressState = MutableStateFlow(PlaybackProgressState())

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var mediaController: MediaController? = null
    /**
     * Holds a single deferred action, so a later call before connection replaces an earlier one.
     */
    private var pendingAction: ((MediaController) -> Unit)? = null
    /**
     * While this is non-null, syncFromController ignores an empty controller so that a restored
     * track is not cleared.
     */
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    /**
     * Keyed by media id and consulted first when resolving the current track; live failover writes
     * the track with its new URL back here.
     */
    private val trackLookup = mutableMapOf<String, TrackEntity>()
    /**
     * Cleared by the next media item transition or when playback starts, so it affects at most one
     * transition.
     */
    private var suppressNextTransitionPlayRecord = false
    private var liveErrorCallback: ((String) -> Unit)? = null
    private var liveFailoverUrls: List<String> = emptyList()
    /**
     * Index into liveFailoverUrls of the URL that is currently playing.
     */
    private var liveFailoverIndex = 0

    private fun attachPlayerListener(playerController: MediaController) {
        playerController.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Starting playback clears the live radio reconnecting flag, while pausing leaves
                // it as it is so a failover in progress still shows.
                _state.update { current ->
                    current.copy(
                        isPlaying = isPlaying,
                        activeLiveRadio = if (isPlaying) {
                            current.activeLiveRadio?.copy(
                                isReconnecting = false
                            )
                        } else {
                            current.activeLiveRadio
                        }
                    )
                }
                if (isPlaying) {
                    suppressNextTransitionPlayRecord = false
                    startProgressPolling()
                } else {
                    stopProgressPolling()
                    // For live streams, 0 is stored and persisted; otherwise the controller
                    // position is used, with a negative value clamped to 0.
                    val currentPos = if (!_state.value.isLiveStream) playerController.currentPosition.coerceAtLeast(0L) else 0L
                    _progressState.update { it.copy(positionMs = currentPos) }
                    schedulePersistSession(positionOverrideMs = currentPos)
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                syncFromController(playerController)
                
                // A playlist replacement that will not start playing (playWhenReady false) while
                // the flag is set is not counted as a play; either way, the flag is consumed.
                if (
                    suppressNextTransitionPlayRecord &&
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED &&
                    !playerController.playWhenReady
                ) {
                    suppressNextTransitionPlayRecord = false
                    return
                }
                
                suppressNextTransitionPlayRecord = false
                mediaItem?.mediaId?.let { mediaId ->
                    // Record play transition to ListeningStatsStore
                    listeningStatsStore.recordTrackPlayEvent()
                    
                    // Live radio items still count in ListeningStatsStore but get no per-track
                    // play record or radio history update.
                    if (!mediaId.startsWith("live_radio:")) {
                        // Read on the main thread before the IO launch, so the background work
                        // uses the entity as it was at this transition; it may be null.
                        val trackEntity = trackLookup[mediaId]
                        scope.launch(Dispatchers.IO) {
                            recordPlay(mediaId, trackEntity)
                            updateRadioHistory(trackEntity)
                        }
                    }
                }
                if (_state.value.activeRadio != null) {
                    maybeRefillRadioQueue()
                }
                schedulePersistSession()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching STATE_READY ends a reconnect started by onPlayerError.
                if (playbackState == Player.STATE_READY) {
                    val currentLive = _state.value.activeLiveRadio
                    if (currentLive?.isReconnecting == true) {
                        _state.update { current ->
                            current.copy(
                                activeLiveRadio = current.activeLiveRadio?.copy(
                                    isReconnecting = false
                                )
                            )
                        }
                    }
                }
                syncFromController(playerController)
            }

            override fun onPlayerError(error: PlaybackException) {
                val currentLiveRadio = _state.value.activeLiveRadio
                // Only errors during live radio are handled; other errors change no state here.
                if (currentLiveRadio != null) {
                    val nextFailoverIndex = liveFailoverIndex + 1
                    // Example: with three URLs and index 0, the first error moves to index 1 and
                    // the second to index 2. The third error finds 3 outside 0..2 and reports
                    // failure.
                    if (nextFailoverIndex in liveFailoverUrls.indices) {
                        // Switch the live stream to the next failover URL
                        liveFailoverIndex = nextFailoverIndex
                        val nextUrl = liveFailoverUrls[liveFailoverIndex]
                        // Because of the OR below, once a switch lands on the proxy URL,
                        // isUsingFallbackProxy stays true through later switches.
                        val usingFallback = nextUrl == currentLiveRadio.proxyStreamUrl
                        val currentTrack = _state.value.currentTrack
                        if (currentTrack != null) {
                            val nextTrack = currentTrack.copy(
                                localUri = nextUrl
                            )
                            // Updating the lookup makes syncFromController resolve the same id to
                            // the track with the new URL.
                            trackLookup[nextTrack.id] = nextTrack
                            _state.update { current ->
                                val nextLiveRadio = current.activeLiveRadio
                                current.copy(
                                    currentTrack = nextTrack,
                                    queue = listOf(nextTrack),
                                    activeLiveRadio = nextLiveRadio?.copy(
                                        isUsingFallbackProxy = usingFallback || nextLiveRadio.isUsingFallbackProxy,
                                        isReconnecting = true
                                    )
                                )
                            }
                            playerController.setMediaItem(nextTrack.toMediaItem())
                            playerController.prepare()
                            playerController.play()
                            return
                        }
                    } else {
                        // Failover URLs are exhausted, so playing and reconnecting are turned off
                        // and the registered callback receives a user-facing message.
                        _state.update { current ->
                            val nextLiveRadio = current.activeLiveRadio
                            current.copy(
                                isPlaying = false,
                                activeLiveRadio = nextLiveRadio?.copy(
                                    isReconnecting = false
                                )
                            )
                        }
                        liveErrorCallback?.invoke("Não foi possível conectar à rádio ao vivo no momento.")
                    }
                }
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                _state.update { current ->
                    current.copy(shuffleModeEnabled = shuffleModeEnabled)
                }
                schedulePersistSession()
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                _state.update { current ->
                    current.copy(repeatMode = repeatMode)
                }
                schedulePersistSession()
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                _state.update { current ->
                    current.copy(playbackSpeed = playbackParameters.speed)
                }
                schedulePersistSession()
            }
        })
    }

    private fun syncFromController(playerController: MediaController) {
        // Returning here keeps the restored currentTrack and progress instead of overwriting them
        // from an empty controller.
        if (
            playerController.mediaItemCount == 0 &&
            _state.value.currentTrack != null &&
            pendingRestoredSnapshot != null
        ) {
            // A restored session is still waiting to be loaded into the controller.
            return
        }
        val playerIndex = playerController.currentMediaItemIndex
        val queue = _state.value.queue
        val mediaItem = playerController.currentMediaItem
        val controllerMediaId = mediaItem?.mediaId
        // Resolution order is the lookup by controller media id, then the queue entry at the
        // controller index if its id matches, then the current track if its id matches, and last a
        // track built from item metadata. Example: an item whose id is missing from the lookup, at
        // index 2 of a three-track queue, resolves to queue[2] only when that entry's id matches.
        val resolvedTrack = controllerMediaId?.let { trackId -> trackLookup[trackId] }
            ?: queue.getOrNull(playerIndex)?.takeIf { controllerMediaId == null || it.id == controllerMediaId }
            ?: _state.value.currentTrack?.takeIf { it.id == controllerMediaId }
            ?: mediaItem?.let { item ->
                val title = item.mediaMetadata.title?.toString()?.trim().orEmpty()
                // An item with no title resolves to null, so currentTrack becomes null.
                if (title.isBlank()) {
                    return@let null
                }
                // A blank media id gets a fixed id, the mime type defaults to audio/mpeg, and the
                // source tag depends on the live_radio: prefix.
                TrackEntity(
                    id = item.mediaId.ifBlank { "auto_external_track" },
                    localUri = item.localConfiguration?.uri?.toString().orEmpty(),
                    title = title,
                    artist = item.mediaMetadata.artist?.toString().orEmpty(),
                    album = item.mediaMetadata.albumTitle?.toString().orEmpty(),
                    durationMs = playerController.duration.takeIf { it > 0L } ?: 0L,
                    mimeType = item.localConfiguration?.mimeType ?: "audio/mpeg",
                    0L,
                    null,
                    "Android Auto",
                    if (item.mediaId.startsWith("live_radio:")) "LIVE_RADIO" else "PANEL_API",
                    item.mediaMetadata.artworkUri?.toString()
                )
            }
        // Uses the controller duration when positive, otherwise the track's stored duration,
        // otherwise 0.
        val durationCandidate = playerController.duration.takeIf { it > 0L }
            ?: resolvedTrack?.durationMs
            ?: 0L
        val currentPositionMs = playerController.currentPosition.coerceAtLeast(0L)
        val previousProgress = _progressState.value
        // When the same track is buffering, not playing and reports 0, the last positive position
        // is kept. For example, a track shown at 42000 ms that enters buffering at 0 still shows
        // 42000.
        val displayPositionMs = if (
            currentPositionMs == 0L &&
            !playerController.isPlaying &&
            playerController.playbackState == Player.STATE_BUFFERING &&
            previousProgress.positionMs > 0L &&
            resolvedTrack?.id == _state.value.currentTrack?.id
        ) {
            previousProgress.positionMs
        } else {
            currentPositionMs
        }

        _state.update { state ->
            state.copy(
                currentTrack = resolvedTrack,
                currentIndex = if (playerIndex >= 0) playerIndex else state.currentIndex,
                isPlaying = playerController.isPlaying,
                shuffleModeEnabled = playerController.shuffleModeEnabled,
                repeatMode = playerController.repeatMode,
                playbackSpeed = playerController.playbackParameters.speed
            )
        }
        _progressState.update {
            it.copy(
                positionMs = displayPositionMs,
                durationMs = durationCandidate
            )
        }
    }

    /**
     * Runs the action at once when connected. Otherwise it stores the action as the pending one
     * and calls connectController only when no connection future exists yet, so repeated calls do
     * not start extra connections.
     */
    private fun withController(action: (MediaController) -> Unit) {
        mediaController?.let {
            action(it)
            return
        }
        pendingAction = action
        if (controllerFuture == null) {
            connectController()
        }
    }
}
