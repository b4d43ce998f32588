/*
 * Holds the playback state as state flows and turns commands from an attached gesture engine into
 * calls on a Media3 MediaController. Construction runs the session-restore, controller-connect and
 * observer steps in init; the cast coordinator and gesture engine are attached later. Attaching a
 * gesture engine starts two coroutines on the controller's scope: one pushes the current track id
 * and playing flag to the engine whenever either changes, and the other maps each engine command
 * to a controller call. Short messages for the user, such as when no next track exists, go out
 * through gestureFeedback.
 */
package com.example.playback

import android.content.Context
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.repository.MusicRepository
import com.example.data.stats.ListeningStatsStore
import com.example.playback.cast.CastAndRouteCoordinator
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PlaybackController(
    private val context: Context,
    private val repository: MusicRepository,
    private val offlineVaultManager: OfflineVaultManager,
    private val sessionStore: PlaybackSessionStore = PlaybackSessionStore(context),
    private val listeningStatsStore: ListeningStatsStore = ListeningStatsStore(context)
) {
    /**
     * Marked volatile because the attach methods may write it on a different thread from the one
     * that reads it, and it stays null until attachCastCoordinator runs, which makes the volume
     * gesture do nothing until then.
     */
    @Volatile
    private var castCoordinator: CastAndRouteCoordinator? = null

    @Volatile
    private var gestureControlEngine: GestureControlEngine? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     * Dispatchers.Main.immediate runs launched work at once when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    private val _progressState = MutableStateFlow(PlaybackProgressState())
    val progressState: StateFlow<PlaybackProgressState> = _progressState.asStateFlow()

    /**
     * With no replay and a buffer of 4, messages sent while nobody collects are dropped. tryEmit
     * also drops a message when the buffer is full, while emit inside the command collector
     * suspends until there is room.
     */
    private val _gestureFeedback = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val gestureFeedback: SharedFlow<String> = _gestureFeedback.asSharedFlow()

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var mediaController: MediaController? = null
    private var pendingAction: ((MediaController) -> Unit)? = null
    private var progressJob: Job? = null
    private var gesturePlaybackStateJob: Job? = null
    private var gestureCollectJob: Job? = null
    private var lastPeriodicPersistAtMs: Long = 0L
    private var persistJob: Job? = null
    private var restoreJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    private var userStartedPlayback = false

    @Volatile
    private var onTrackPlayed: (suspend (String) -> Unit)? = null
    private var radioRefillJob: Job? = null
    private var radioStartupJob: Job? = null
    private var queuePrepareJob: Job? = null

    private val radioServedIds = ArrayList<String>()
    private val trackLookup = mutableMapOf<String, TrackEntity>()
    private var liveRadioDial: List<PanelLiveRadioItem> = emptyList()
    private var liveErrorCallback: ((String) -> Unit)? = null
    private var liveFailoverUrls: List<String> = emptyList()
    private var liveFailoverIndex = 0
    private var suppressNextTransitionPlayRecord = false
    // Set when a gesture paused playback, so that a later resume gesture knows it
    // should start playback again.
    private var pausedByFlipGesture: Boolean = false

    init {
        restoreSavedSession()
        connectController()
        observeActiveTrackOnly()
        observeWidgetUpdates()
        observeLiveRadioNowPlaying()
    }

    fun attachCastCoordinator(coordinator: CastAndRouteCoordinator) {
        castCoordinator = coordinator
    }

    fun attachGestureControlEngine(engine: GestureControlEngine) {
        gestureControlEngine = engine
        gesturePlaybackStateJob?.cancel()
        // The previous job is cancelled first, so attaching a second engine never leaves two
        // collectors feeding engines at the same time.
        gesturePlaybackStateJob =
            scope.launch {
                // Only the track id and playing flag pair reaches the engine. distinctUntilChanged
                // stops other changes to the state from calling updatePlaybackState again.
                _state
                    .map { it.currentTrack?.id to it.isPlaying }
                    .distinctUntilChanged()
					.collect {
                        engine.updatePlaybackState(it.first, it.second) {
                            _gestureFeedback.tryEmit(it)
                        }
					}
            }
        gestureCollectJob?.cancel()
        // The previous command collector is cancelled for the same reason, so each command runs
        // once and only against the current engine.
        gestureCollectJob =
            scope.launch {
                engine.commands.collect { command ->
                    when (command.action) {
                        "suppress_prev_play" -> {
                            controller()?.seekToDefaultPosition()
                            controller()?.playWhenReady = true
                        }

                        "toggle" -> {
                            val ctrl = controller()
                            if (ctrl?.isPlaying == true) {
                                ctrl.pause()
                            } else {
                                ctrl?.play()
                            }
                        }

                        "next" -> {
                            val ctrl = controller()
                            if (ctrl == null) return@collect
                            // Gives feedback instead of seeking when the queue is empty or the
                            // current item is the last one.
                            if (ctrl.mediaItemCount <= 0 || !ctrl.hasNextMediaItem()) {
                                _gestureFeedback.emit("No next track")
                                return@collect
                            }
                            ctrl.seekToNext()
                            ctrl.play()
                        }

                        "previous" -> {
                            val ctrl = controller()
                            if (ctrl == null) return@collect
                            if (ctrl.mediaItemCount <= 0) {
                                _gestureFeedback.emit("No previous track")
                                return@collect
                            }
                            // The start of the queue means the first item and a position of at
                            // most 5 000 ms, the value of PERIODIC_PERSIST_INTERVAL_MS. Feedback
                            // is given only when there is also no previous item.
                            val atHead =
                                ctrl.currentMediaItemIndex <= 0 && ctrl.currentPosition <= PERIODIC_PERSIST_INTERVAL_MS
                            if (atHead && !ctrl.hasPreviousMediaItem()) {
                                _gestureFeedback.emit("No previous track")
                                return@collect
                            }
                            val currentPosition = ctrl.currentPosition
                            // More than 3 s into a track restarts it. For example, at 4 200 ms it
                            // seeks to 0, and at 2 500 ms it moves to the previous item and plays.
                            if (currentPosition > 3000L) {
                                ctrl.seekTo(0L)
                            } else {
                                ctrl.seekToPrevious()
                                ctrl.play()
                            }
                        }

                        "seek" -> {
                            val ctrl = controller() ?: return@collect
                            // The value is clamped to 0 to 1 and scaled by the duration. For
                            // example, 0.25 of 200 000 ms seeks to 50 000 ms. A duration that is
                            // zero or negative skips the seek.
                            val fraction = command.value.coerceIn(0f, 1f)
                            val duration = ctrl.duration.takeIf { it > 0L } ?: return@collect
                            ctrl.seekTo((fraction * duration).toLong())
                        }

                        "volume" -> {
                            // When no coordinator is attached, the safe calls make the whole chain
                            // a no-op, so no feedback is sent. Feedback is sent only when the
                            // returned result holds a failure.
                            castCoordinator
                                ?.setVolume(command.value.coerceIn(0f, 1f))
                                ?.onFailure {
                                    _gestureFeedback.emit("Volume change failed")
                                }
                        }

                        "pause" -> {
                            // The flag is set before pausing so that the matching resume gesture
                            // can find it.
                            pausedByFlipGesture = true
                            controller()?.pause()
                        }

                        "resume" -> {
                            // Resumes only a pause that came from the gesture, so a pause made
                            // another way is never undone by a resume gesture. The flag is cleared
                            // so that a repeated resume does nothing.
                            if (pausedByFlipGesture) {
                                pausedByFlipGesture = false
                                controller()?.play()
                            }
                        }
                    }
                }
            }
    }

    /**
     * PERIODIC_PERSIST_INTERVAL_MS is also used as the start-of-queue window in the previous
     * gesture, so changing it changes that check.
     */
    companion object {
        private val MAX_ACTIVE_QUEUE_SIZE = 250
        private val PERIODIC_PERSIST_INTERVAL_MS = 5_000L
        private val LIVE_NOW_PLAYING_POLL_MS = 18_000L
        private val RADIO_REFILL_THRESHOLD = 8
        private val RADIO_BATCH_LIMIT = 50
        private val MAX_RADIO_EXCLUDE_HISTORY = 120
        const val LIVE_RADIO_TRACK_PREFIX = "live_radio:"
    }
}
