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

import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.data.local.TrackEntity
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.CloudPlaybackResumeState
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.UpMusicPanelSource
import com.example.data.repository.MusicRepository
import com.example.data.stats.ListeningStatsStore
import com.example.playback.cast.CastAndRouteCoordinator
import com.example.playback.cast.ConnectLoadPayload
import com.example.playback.cast.ConnectMediaItemPayload
import com.example.playback.cast.ConnectRemoteStateSnapshot
import com.example.playback.cast.PlaybackTransportBridge
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PlaybackController exposes playback state flows to consumers.
 */
@OptIn(UnstableApi::class)
class PlaybackController(
    internal val context: Context,
    internal val repository: MusicRepository,
    private val offlineVaultManager: OfflineVaultManager,
    internal val sessionStore: PlaybackSessionStore = PlaybackSessionStore(context),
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

    internal val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    /**
     * Kept apart from _state so position updates don't re-emit the UI state; bridge snapshots read
     * it, and remote sync writes it.
     */
    internal val _progressState = MutableStateFlow(PlaybackProgressState())
    val progressState: StateFlow<PlaybackProgressState> = _progressState.asStateFlow()

    /**
     * With no replay and a buffer of 4, messages sent while nobody collects are dropped. tryEmit
     * also drops a message when the buffer is full, while emit inside the command collector
     * suspends until there is room.
     */
    private val _gestureFeedback = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val gestureFeedback: SharedFlow<String> = _gestureFeedback.asSharedFlow()

    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Nullable, so pauseLocalPlayback's safe call does nothing when no controller is attached,
     * though it still marks the state as not playing.
     */
    internal var mediaController: MediaController? = null
    /**
     * Holds a single action that the connection listener runs and then clears once the controller
     * is ready. A later assignment replaces an earlier one.
     */
    private var pendingAction: ((MediaController) -> Unit)? = null
    private var progressJob: Job? = null
    private var gesturePlaybackStateJob: Job? = null
    private var gestureCollectJob: Job? = null
    /** Last time the polling loop persisted the session and counted listening time. */
    private var lastPeriodicPersistAtMs: Long = 0L
    /**
     * Job handles are kept so that a newer launch or clearSession can cancel the earlier work.
     */
    private var persistJob: Job? = null
    private var restoreJob: Job? = null
    private var sleepTimerJob: Job? = null
    /**
     * Set only when no controller with items exists yet. applyPendingRestoreToController nulls it
     * first, so each snapshot is applied at most once. While this is non-null, syncFromController
     * ignores an empty controller so that a restored track is not cleared, and seekTo keeps this
     * snapshot's position in step with the user's latest seek.
     */
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    /**
     * Read after each suspending step of the restore and again before the restore is applied, so a
     * snapshot never replaces playback the user started in the meantime.
     */
    private var userStartedPlayback = false

    /**
     * Volatile, so a listener set on one thread is visible to coroutines that read it on another.
     */
    @Volatile
    internal var onTrackPlayed: (suspend (String) -> Unit)? = null
    private var radioRefillJob: Job? = null
    private var radioStartupJob: Job? = null
    private var queuePrepareJob: Job? = null

    // Al geserveerde radio-ids; worden mee in de sessiesnapshot bewaard.
    // Ordered oldest first and capped at 120 entries by recordRadioServedIds.
    private val radioServedIds = ArrayList<String>()
    /**
     * Concurrent map because it is written on the calling thread and may be read from coroutines
     * on other dispatchers. Keyed by media id and consulted first when resolving the current
     * track; live failover writes the track with its new URL back here.
     */
    internal val trackLookup: MutableMap<String, TrackEntity> = ConcurrentHashMap()
    private var liveRadioDial: List<PanelLiveRadioItem> = emptyList()
    private var liveErrorCallback: ((String) -> Unit)? = null
    private var liveFailoverUrls: List<String> = emptyList()
    /**
     * Index into liveFailoverUrls of the URL that is currently playing; reset to 0 whenever a new
     * stream list is installed.
     */
    private var liveFailoverIndex = 0
    // Suppresses one play record on the next transition.
    private var suppressNextTransitionPlayRecord = false
    // Set when a gesture paused playback, so that a later resume gesture knows it
    // should start playback again.
    internal var pausedByFlipGesture: Boolean = false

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

    private fun controller(): MediaController? = mediaController

    /**
     * Each call returns a new anonymous bridge, but every bridge reads and writes this
     * controller's same flows.
     */
    fun createTransportBridge(): PlaybackTransportBridge {
        return object : PlaybackTransportBridge {
            override fun currentLocalTrackSnapshot(): ConnectMediaItemPayload? {
                // Gives null when no track is current.
                val track = _state.value.currentTrack ?: return null
                // Artwork is sent only when its path starts with "http" in any case, so local file
                // paths are dropped; duration prefers the progress duration when it is above zero,
                // e.g. progress 0 falls back to the track's stored durationMs.
                return ConnectMediaItemPayload(
                    id = track.id,
                    title = track.title,
                    artist = track.artist,
                    album = track.album,
                    streamUrl = track.uri,
                    artworkUrl = track.artworkPath?.takeIf { it.startsWith("http", ignoreCase = true) },
                    durationMs = _progressState.value.durationMs.takeIf { it > 0L } ?: track.durationMs,
                    isLive = _state.value.isLiveStream
                )
            }

            override fun currentQueuePayload(controllerName: String?): ConnectLoadPayload? {
                val snapshot = _state.value
                // Needs both a non-empty queue and a current track, otherwise null.
                if (snapshot.queue.isEmpty() || snapshot.currentTrack == null) return null
                // startIndex is clamped into the queue, e.g. currentIndex 7 with 5 tracks gives 4
                // and -1 gives 0; position is 0 for live streams, with negatives raised to 0.
                return ConnectLoadPayload(
                    controllerName = controllerName.orEmpty(),
                    queue = snapshot.queue.map { track ->
                        val shouldBeLive = snapshot.isLiveStream || track.id.startsWith("live_radio:")
                        ConnectMediaItemPayload(
                            id = track.id,
                            title = track.title,
                            artist = track.artist,
                            album = track.album,
                            streamUrl = track.uri,
                            artworkUrl = track.artworkPath?.takeIf { it.startsWith("http", ignoreCase = true) },
                            durationMs = track.durationMs,
                            isLive = shouldBeLive
                        )
                    },
                    startIndex = snapshot.currentIndex.coerceIn(0, snapshot.queue.lastIndex),
                    positionMs = if (snapshot.isLiveStream) 0L else _progressState.value.positionMs.coerceAtLeast(0L),
                    radioName = snapshot.activeRadio?.name,
                    liveRadioName = snapshot.activeLiveRadio?.name,
                    liveFrequency = snapshot.activeLiveRadio?.frequency
                )
            }

            /**
             * Order is isPlaying, positionMs, durationMs, and callers must destructure it in that
             * order.
             */
            override fun currentPlaybackFlags(): Triple<Boolean, Long, Long> {
                val snapshot = _state.value
                val progress = _progressState.value
                return Triple(snapshot.isPlaying, progress.positionMs, progress.durationMs)
            }

            /**
             * Order is radio name, live radio name, live frequency; each is null when no such
             * radio is active.
             */
            override fun currentRadioAndLiveNames(): Triple<String?, String?, String?> {
                val snapshot = _state.value
                return Triple(
                    snapshot.activeRadio?.name,
                    snapshot.activeLiveRadio?.name,
                    snapshot.activeLiveRadio?.frequency
                )
            }

            override fun pauseLocalPlayback() {
                mediaController?.pause()
                // Sets the flag directly instead of waiting for the controller, so readers see the
                // paused state at once.
                _state.update { it.copy(isPlaying = false) }
            }

            override fun resumeLocalAtPosition(positionMs: Long?) {
                withController { controller ->
                    if (positionMs != null && !_state.value.isLiveStream && controller.mediaItemCount > 0) {
                        controller.seekTo(positionMs.coerceAtLeast(0L))
                    }
                    // Calls prepare before play; with an empty controller nothing starts.
                    if (controller.mediaItemCount > 0) {
                        controller.prepare()
                        controller.play()
                    }
                }
            }

            override fun loadRemotePlaybackIntoLocal(payload: ConnectLoadPayload) {
                // Each remote item becomes a TrackEntity with a fixed mime type and zero size; the
                // folder label prefers the live radio name, then the radio name, then a fixed
                // label, and the source type follows the item's live flag.
                val tracks = payload.queue.map { item: ConnectMediaItemPayload ->
                    TrackEntity(
                        id = item.id,
                        uri = item.streamUrl,
                        title = item.title,
                        artist = item.artist,
                        album = item.album,
                        durationMs = item.durationMs,
                        mimeType = "audio/mpeg",
                        fileSizeBytes = 0L,
                        sourceFolderUri = "upmusic-connect://peer",
                        sourceFolderName = payload.liveRadioName ?: payload.radioName ?: "Up Music Connect",
                        sourceType = if (item.isLive) "LIVE_RADIO" else "CONNECT_REMOTE",
                        artworkPath = item.artworkUrl
                    )
                }
                // An empty remote queue leaves local playback untouched.
                if (tracks.isNotEmpty()) {
                    // Clamps the remote index, e.g. 10 with 3 tracks becomes 2.
                    val startIndex = payload.startIndex.coerceIn(0, tracks.lastIndex)
                    playQueue(tracks, startIndex, false)
                    // Seeks only when the position is above zero and the start track has a
                    // positive duration.
                    if (payload.positionMs > 0L && tracks[startIndex].durationMs > 0L) {
                        seekTo(payload.positionMs)
                    }
                }
            }

            override fun executeLocalTransportCommand(action: String, positionMs: Long?) {
                // Actions must match exactly; unknown actions are ignored, and "seek" without a
                // position does nothing.
                when (action) {
                    "toggle" -> togglePlayPause()
                    "play" -> withController { it.play() }
                    "pause" -> withController { it.pause() }
                    "next" -> skipToNext()
                    "prev" -> skipToPrevious()
                    "seek" -> if (positionMs != null) seekTo(positionMs)
                }
            }

            override fun onExternalRemoteStateSynced(snapshot: ConnectRemoteStateSnapshot) {
                val currentTrack = _state.value.currentTrack
                // The current track is kept when the snapshot names no track or the same id.
                // Otherwise, a blank title keeps whatever track is current, possibly null. Any
                // other case builds a stand-alone entity with an empty uri and a fallback id.
                val resolvedTrack = when {
                    currentTrack != null && (snapshot.trackId == null || snapshot.trackId == currentTrack.id) -> currentTrack
                    snapshot.title.isBlank() -> currentTrack
                    else -> TrackEntity(
                        id = snapshot.trackId ?: "remote_connect_track",
                        uri = "",
                        title = snapshot.title,
                        artist = snapshot.artist,
                        album = snapshot.album,
                        durationMs = snapshot.durationMs,
                        mimeType = "audio/mpeg",
                        fileSizeBytes = 0L,
                        sourceFolderUri = null,
                        sourceFolderName = snapshot.radioName ?: "Up Music Connect",
                        sourceType = if (snapshot.isLive) "LIVE_RADIO" else "CONNECT_REMOTE",
                        artworkPath = snapshot.artworkUrl
                    )
                }
                // Only currentTrack and isPlaying are replaced; queue and currentIndex are left as
                // they were.
                _state.update {
                    it.copy(
                        currentTrack = resolvedTrack,
                        isPlaying = snapshot.isPlaying
                    )
                }
                // Negative positions become 0, and duration is overwritten only by a positive
                // snapshot value, e.g. null or 0 keeps the previous duration.
                _progressState.update {
                    it.copy(
                        positionMs = snapshot.positionMs.coerceAtLeast(0L),
                        durationMs = snapshot.durationMs?.takeIf { value -> value > 0L } ?: it.durationMs
                    )
                }
            }

            override fun onRemoteSessionEnded(lastPositionMs: Long?) {
                // The flag is cleared synchronously; the rest runs in a coroutine on scope after
                // this method returns.
                _state.update { it.copy(isPlaying = false) }
                scope.launch {
                    RemoteSessionEndSeeker(this@PlaybackController, lastPositionMs).run()
                }
            }

            override fun openOfflineOrLocalAudioStream(trackId: String): Pair<Long, InputStream>? {
                // Downloaded tracks are served from the vault as plaintext length plus decrypted
                // stream; any exception gives null, with no fallback to trackLookup.
                if (offlineVaultManager.isDownloaded(trackId)) {
                    return runCatching {
                        val session = offlineVaultManager.openDecryptedSession(trackId)
                        session.plaintextLength to VaultDecryptInputStream(session)
                    }.getOrNull()
                }
                val track = trackLookup[trackId] ?: return null
                val uri = Uri.parse(track.uri)
                // Only content and file URIs are opened, and other schemes give null. The reported
                // length is the stored fileSizeBytes, and a null stream from the resolver gives
                // null.
                return when (uri.scheme) {
                    ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE -> runCatching {
                        context.contentResolver.openInputStream(uri)?.let { stream ->
                            track.fileSizeBytes to stream
                        }
                    }.getOrNull()
                    else -> null
                }
            }
        }
    }

    /**
     * Replaces any earlier listener.
     */
    fun setOnTrackPlayedListener(listener: suspend (String) -> Unit) { onTrackPlayed = listener }

    // Track active track-id changes: each id is followed in the repository, so edits to the
    // track (e.g. favourite) reach currentTrack, the queue and trackLookup. The index itself is
    // synced in syncFromController.

    private fun observeActiveTrackOnly() {
        // flatMapLatest drops the previous track's observation when a newer id arrives; a null or
        // live radio id emits a single null.
        scope.launch {
            CurrentTrackIdFlow(_state)
                .distinctUntilChanged()
                .flatMapLatest { targetId ->
                    flow {
                        emitActiveTrack(this@PlaybackController, targetId)
                    }
                }
                .collect(ActiveTrackUpdater(this@PlaybackController))
        }
    }

    // Trigger widget updates ONLY when playback state or metadata actually changes.
    // Position ticks will NOT trigger this since _progressState is a separate flow.

    private fun observeWidgetUpdates() {
        // The key holds only what the widget shows and is compared with equals, so a change to
        // any of those fields triggers a widget update.
        scope.launch {
            WidgetSyncKeyFlow(_state)
                .distinctUntilChanged()
                .collect(WidgetUpdateCollector(this@PlaybackController))
        }
    }

    /**
     * Polls the live station's now-playing info every 18 s while it plays and mirrors it into the
     * station record and the current track's title and cover. Does not call MediaController —
     * visual subtitle only. collectLatest stops the poll when the station or playing flag changes.
     */
    private fun observeLiveRadioNowPlaying() {
        scope.launch {
            LiveRadioNowPlayingFlow(_state)
                .distinctUntilChanged()
                .collectLatest { liveRadioId ->
                    refreshLiveRadioNowPlaying(scope, this@PlaybackController, liveRadioId)
                }
        }
    }

    private fun restoreSavedSession() {
        // Cancelling the previous job ensures that only one restore coroutine can write state at a
        // time.
        restoreJob?.cancel()
        restoreJob = scope.launch {
            val saved = withContext(Dispatchers.IO) {
                loadSavedSession()
            } ?: return@launch
            if (userStartedPlayback) return@launch
            val freshById = withContext(Dispatchers.IO) {
                freshById(saved)
            }
            // Checked again because the user may have started playback during the track fetch.
            if (userStartedPlayback) return@launch
            // Fresh database copies replace the saved ones by ID. A track that was not found keeps
            // its saved copy, so the queue keeps its length and order.
            val resolvedQueue = saved.queue.map { track -> freshById[track.id] ?: track }
            // Clamps a stale index, for example 7 becomes 4 for a five-track queue.
            val safeIndex = saved.currentIndex.coerceIn(0, resolvedQueue.lastIndex)
            val selected = resolvedQueue[safeIndex]
            val durationMs = saved.durationMs.takeIf { value -> value > 0L } ?: selected.durationMs
            // When the duration is known the position is clamped to it, so 250000 with a duration
            // of 200000 becomes 200000. When the duration is unknown, only negative positions are
            // raised to 0.
            val positionMs = if (durationMs > 0L) {
                saved.positionMs.coerceIn(0L, durationMs)
            } else {
                saved.positionMs.coerceAtLeast(0L)
            }
            // Forced to not reconnecting because nothing plays right after a restore.
            val normalizedLive = saved.activeLiveRadio?.copy(isReconnecting = false)
            // Live streams have no position or duration worth restoring.
            val snapshot = saved.copy(
                queue = resolvedQueue,
                currentIndex = safeIndex,
                positionMs = if (saved.activeLiveRadio?.isLive == true) 0L else positionMs,
                durationMs = if (saved.activeLiveRadio?.isLive == true) 0L else durationMs,
                activeRadio = saved.activeRadio?.copy(isLoadingMore = false),
                activeLiveRadio = normalizedLive
            )
            resolvedQueue.forEach { track -> trackLookup[track.id] = track }
            // Served radio IDs are restored only for an active radio. If the snapshot stored none,
            // they are seeded from the queue itself.
            if (snapshot.activeRadio != null) {
                radioServedIds.clear()
                radioServedIds.addAll(snapshot.radioServedIds)
                if (radioServedIds.isEmpty()) {
                    recordRadioServedIds(resolvedQueue)
                }
            }
            // Rebuilds the failover list from the station's four URLs and starts again at the
            // first one.
            normalizedLive?.let { live ->
                liveFailoverUrls = buildFailoverUrls(
                    live.streamUrl,
                    live.proxyStreamUrl,
                    live.backupStreamUrl,
                    live.hlsStreamUrl
                )
                liveFailoverIndex = 0
            }
            val controller = mediaController
            // A controller that already has items is treated as the source of truth. The restored
            // queue and radio state are adopted only when the UI has no queue and the controller's
            // current item is part of that queue. In every case the state is then synced from the
            // controller.
            if (controller != null && controller.mediaItemCount > 0) {
                if (_state.value.queue.isEmpty()) {
                    val currentId = controller.currentMediaItem?.mediaId
                    if (currentId != null && resolvedQueue.isNotEmpty()) {
                        if (resolvedQueue.none { track -> track.id == currentId }) {
                            syncFromController(controller)
                            return@launch
                        }
                        _state.update {
                            it.copy(
                                queue = resolvedQueue,
                                activeRadio = snapshot.activeRadio,
                                activeLiveRadio = snapshot.activeLiveRadio
                            )
                        }
                    }
                }
                syncFromController(controller)
                return@launch
            }
            // Otherwise the snapshot is shown paused right away and kept for the controller.
            pendingRestoredSnapshot = snapshot
            _state.update {
                it.copy(
                    currentTrack = selected,
                    queue = resolvedQueue,
                    currentIndex = safeIndex,
                    isPlaying = false,
                    shuffleEnabled = snapshot.shuffleEnabled,
                    repeatMode = snapshot.repeatMode,
                    playbackSpeed = snapshot.playbackSpeed,
                    activeRadio = snapshot.activeRadio,
                    activeLiveRadio = snapshot.activeLiveRadio
                )
            }
            _progressState.value = PlaybackProgressState(
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs
            )
            // Applies now if the controller connected during the fetches. If it is still null, the
            // connection listener applies the snapshot later.
            controller?.let { applyPendingRestoreToController(it) }
        }
    }

    private fun applyPendingRestoreToController(controller: MediaController) {
        val restore = pendingRestoredSnapshot ?: return
        pendingRestoredSnapshot = null
        if (userStartedPlayback) return
        // Never replaces items the controller already holds and never loads an empty queue.
        if (controller.mediaItemCount > 0 || restore.queue.isEmpty()) return
        val items = restore.queue.map { it.toMediaItem() }
        // Raised before setMediaItems, because loading the items triggers a transition.
        suppressNextTransitionPlayRecord = true
        controller.shuffleModeEnabled = restore.shuffleEnabled
        controller.repeatMode = restore.repeatMode
        controller.setPlaybackSpeed(restore.playbackSpeed)
        // Loads the queue at the saved index and position. prepare() is called without play(), so
        // the session stays paused.
        controller.setMediaItems(items, restore.currentIndex, restore.positionMs)
        controller.prepare()
    }

    private fun connectController() {
        val token = SessionToken(context, ComponentName(context, UpMusicPlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        controllerFuture = future
        future.addListener(
            {
                // A failed connection clears the future, so the next withController call connects
                // again. Until then mediaController stays null and pendingAction waits.
                runCatching { future.get() }.onSuccess { controller ->
                    mediaController = controller
                    attachPlayerListener(controller)
                    // Loads the stored snapshot only into an empty controller and only if the user
                    // has not started playback. Otherwise the UI mirrors whatever the controller
                    // already holds.
                    if (controller.mediaItemCount == 0 && pendingRestoredSnapshot != null && !userStartedPlayback) {
                        applyPendingRestoreToController(controller)
                    } else {
                        syncFromController(controller)
                    }
                    // Runs after the restore or sync, so the queued action sees the controller in
                    // its settled state.
                    pendingAction?.invoke(controller)
                    pendingAction = null
                }.onFailure {
                    if (controllerFuture === future) controllerFuture = null
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }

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
                            TrackPlayedRecorder(this@PlaybackController, mediaId, trackEntity).run()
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
                                uri = nextUrl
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
                    current.copy(shuffleEnabled = shuffleModeEnabled)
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
                    uri = item.localConfiguration?.uri?.toString().orEmpty(),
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
                shuffleEnabled = playerController.shuffleModeEnabled,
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
                PlayQueueMediaItems(windowTracks, this@PlaybackController).mediaItems()
            }
            // Read once before entering the controller block, so both branches act on the same
            // answer.
            val isExternal = castCoordinator?.isExternalControlSession == true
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
            // The first tracks come from the item or the panel; they are queued and their ids
            // recorded as served, so a refill never brings them back.
            startRadioTask(radio, radioIdentityKey, onError, activeRadio)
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
            fileSizeBytes = 0L,
            uri = selectedStreamUrl,
            mimeType = "audio/mpeg",
            sourceFolderUri = "upmusic-panel://live-radio",
            sourceFolderName = "AO VIVO",
            sourceType = "LIVE_RADIO",
            artworkPath = liveRadio.coverUrl,
            genre = liveRadio.genre.takeIf { it.isNotBlank() }
        )
        trackLookup[liveTrack.id] = liveTrack
        val activeLiveRadio = ActiveLiveRadioUiState(
            id = liveRadio.id,
            name = liveRadio.name,
            genre = liveRadio.genre,
            city = liveRadio.city,
            state = liveRadio.state,
            frequency = liveRadio.frequency,
            description = liveRadio.description,
            coverUrl = liveRadio.coverUrl,
            streamUrl = selectedStreamUrl,
            proxyStreamUrl = liveRadio.proxyStreamUrl,
            hlsStreamUrl = liveRadio.hlsStreamUrl,
            backupStreamUrl = liveRadio.backupStreamUrl,
            isLive = liveRadio.isLive,
            isUsingFallbackProxy = liveRadio.usesHttpsProxy && selectedStreamUrl == liveRadio.proxyStreamUrl,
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
        val isExternalControlSession = castCoordinator?.isExternalControlSession == true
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
                mediaType = "live_radio",
                rawTargetId = liveRadio.id,
                title = liveRadio.name,
                subtitle = liveRadio.subtitleLabel
            )
        }
    }

    internal suspend fun startPreparedRadioQueue(radioState: ActiveRadioUiState, tracks: List<TrackEntity>) {
        // An empty list returns before any state or player change, so the current queue keeps
        // playing.
        if (tracks.isEmpty()) return

        tracks.forEach { track -> trackLookup[track.id] = track }
        recordRadioServedIds(tracks)

        _state.update {
            it.copy(
                queue = tracks,
                currentTrack = tracks.first(),
                currentIndex = 0,
                shuffleEnabled = false,
                repeatMode = Player.REPEAT_MODE_OFF,
                activeRadio = radioState,
            )
        }
        // Position restarts at 0 with the first track's duration, and that position is what gets
        // persisted.
        _progressState.value = PlaybackProgressState(0L, tracks.first().durationMs)
        schedulePersistSession(0L)

        val mediaItems = withContext(Dispatchers.Default) {
            mediaItemsFor(tracks)
        }
        // Read once, so the branch below uses the route state from before the controller call.
        val externalSession = castCoordinator?.isExternalControlSession == true

        withController { controller ->
            controller.shuffleModeEnabled = false
            controller.repeatMode = Player.REPEAT_MODE_OFF
            controller.setMediaItems(mediaItems, 0, 0)
            controller.prepare()
            // On an external session the local player is loaded but held paused, and the
            // coordinator is told about the new queue.
            if (externalSession) {
                controller.playWhenReady = false
                controller.pause()
                castCoordinator?.handleNewLocalQueueOnExternalTarget {}
            } else {
                controller.play()
            }
        }
    }

    internal fun maybeRefillRadioQueue() {
        val snapshot = _state.value
        val radio = snapshot.activeRadio ?: return
        if (radioRefillJob?.isActive == true) return

        val controller = mediaController ?: return
        // Refill only once few items are left after the current one.
        val remaining = controller.mediaItemCount - 1 - controller.currentMediaItemIndex
        if (remaining > 8) return

        val radioId = radio.radioId
        // The stored job makes the isActive check above block a second refill while one runs.
        radioRefillJob = scope.launch {
            // Each update checks the radio id again, so a station started meanwhile never gets
            // this refill's flags.
            _state.update { current ->
                val active = current.activeRadio
                if (active?.radioId == radioId) {
                    current.copy(activeRadio = active.copy(isLoadingMore = true))
                } else {
                    current
                }
            }

            try {
                val next = repository.fetchRadioStreamTracks(
                    radio.streamKey,
                    50,
                    radioServedIds.toList(),
                )
                // If the station changed during the fetch or nothing came back, only the refilling
                // flag is cleared.
                if (_state.value.activeRadio?.radioId != radioId || next.isEmpty()) {
                    _state.update { current ->
                        val active = current.activeRadio
                        if (active?.radioId == radioId) {
                            current.copy(activeRadio = active.copy(isLoadingMore = false))
                        } else {
                            current
                        }
                    }
                    return@launch
                }

                // Skip tracks among the last queued ones, unless that leaves nothing.
                val keepRecent = _state.value.queue.takeLast(12).mapTo(HashSet()) { it.id }
                // If all 50 fetched tracks are among the last 12 queued, all 50 are kept rather
                // than none.
                val filtered = next.filter { it.id !in keepRecent }.ifEmpty { next }
                filtered.forEach { track -> trackLookup[track.id] = track }
                recordRadioServedIds(filtered)

                val mediaItems = withContext(Dispatchers.Default) {
                    RadioMediaItemsBuilder(filtered, this@PlaybackController).build()
                }
                mediaController?.let { liveController ->
                    if (_state.value.activeRadio?.radioId == radioId) {
                        liveController.addMediaItems(mediaItems)
                        _state.update { current ->
                            val active = current.activeRadio
                            if (active?.radioId == radioId) {
                                current.copy(
                                    queue = current.queue + filtered,
                                    activeRadio = active.copy(isLoadingMore = false),
                                )
                            } else {
                                current
                            }
                        }
                        schedulePersistSession()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                _state.update { current ->
                    val active = current.activeRadio
                    if (active?.radioId == radioId) {
                        current.copy(activeRadio = active.copy(isLoadingMore = false))
                    } else {
                        current
                    }
                }
            }
        }
    }

    /**
     * With 110 stored ids and 50 new ones, the excess is 40, so the 40 oldest are removed from the
     * front.
     */
    private fun recordRadioServedIds(tracks: List<TrackEntity>) {
        tracks.forEach { track -> radioServedIds += track.id }
        // Keep only the most recent served ids.
        val excess = radioServedIds.size - 120
        repeat(excess.coerceAtLeast(0)) {
            if (radioServedIds.isNotEmpty()) {
                radioServedIds.removeAt(0)
            }
        }
    }

    fun pause() {
        pauseInternal(fromFlipGesture = false)
    }

    /**
     * Only a gesture pause leaves the flip-pause marker set; any other pause clears it here and in
     * the gesture engine.
     */
    private fun pauseInternal(fromFlipGesture: Boolean) {
        if (!fromFlipGesture) {
            pausedByFlipGesture = false
            gestureControlEngine?.clearFlipPauseState()
        }

        // While an external session is playing, the pause is sent as a remote toggle and local
        // state is left as it is.
        if (castCoordinator?.isExternalControlSession == true && _state.value.isPlaying) {
            castCoordinator?.handleRemotePlayPauseToggle()
            return
        }
        scope.launch {
            mediaController?.pause()
            _state.update { current -> current.copy(isPlaying = false) }
            persistCurrentSessionNow()
        }
    }

    /**
     * A null snapshot saves nothing; a failed local save is swallowed, so the forced cloud push
     * still runs.
     */
    fun persistCurrentSessionNow(positionOverrideMs: Long? = null) {
        val snapshot = buildCurrentSessionSnapshot(positionOverrideMs) ?: return
        runCatching {
            sessionStore.save(snapshot)
        }
        pushSnapshotToCloud(snapshot = snapshot, forceLive = true)
    }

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
                    currentIndex = startIndex,
                    activeRadio = resolved.activeRadio,
                    activeLiveRadio = live,
                )
            }
            _progressState.value = PlaybackProgressState(
                positionMs = startPosition,
                durationMs = startDuration,
            )
            schedulePersistSession(startPosition)
            // Track plays and radio history are recorded by the transition listener, which skips live items.
            if (live != null) launch(Dispatchers.IO) { recordAutoPlayback(live, resolved, startTrack) }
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


    // Restores playback state from a cloud resume record when it is eligible, and applies it to
    // the local session and the media controller.
    suspend fun restoreFromCloudIfEligible(resume: CloudPlaybackResumeState) {
        if (userStartedPlayback || _state.value.isPlaying) return
        val currentDeviceId = repository.cloudDeviceId()
        // A null or blank device id disables this check, so records from any device are accepted.
        if (!currentDeviceId.isNullOrBlank() && resume.deviceId == currentDeviceId) return
        val current = withContext(Dispatchers.IO) { sessionStore.load() }
        // A cloud timestamp of zero or less skips this comparison, so such records always replace
        // the local session.
        if (current != null && resume.updatedAtMs > 0L && resume.updatedAtMs <= current.savedAtMs) return

        val orderedRemoteIds = ArrayList<String>()
        // The current track goes first so it is fetched even when the queue omits it.
        resume.trackId?.let(orderedRemoteIds::add)
        orderedRemoteIds.addAll(resume.queueTrackIds)
        val targetIds = orderedRemoteIds
            .map { UpMusicPanelSource.toLocalTrackId(it) }
            .distinct()
        if (targetIds.isEmpty()) return

        val bundle = withContext(Dispatchers.IO) { repository.getTracksByIds(targetIds) }
        // An empty queue falls back to a one-track queue of the current track.
        val queueArrayIds = resume.queueTrackIds.ifEmpty { listOfNotNull(resume.trackId) }
        // Ids the repository did not return are dropped, and duplicates are removed by local id.
        val tracks = queueArrayIds
            .mapNotNull { remoteId ->
                bundle[UpMusicPanelSource.toLocalTrackId(remoteId)]
            }
            .distinctBy { it.id }
        if (tracks.isEmpty()) return

        val targetRemoteId = resume.trackId
        val targetLocalId = targetRemoteId?.let { UpMusicPanelSource.toLocalTrackId(it) }
        // Falls back to index 0 when trackId is null or missing, e.g. trackId a with queue [b, c]
        // resumes at b.
        val targetIndex = targetLocalId
            ?.let { localId -> tracks.indexOfFirst { it.id == localId } }
            ?.takeIf { it >= 0 }
            ?: 0
        val targetTrack = tracks[targetIndex]
        // For example, 90 s becomes 90000 ms, which is clamped to 60000 for a 60000 ms track.
        val rawPositionMs = resume.positionSec * 1000L
        val positionMs = if (targetTrack.durationMs > 0L) {
            rawPositionMs.coerceIn(0L, targetTrack.durationMs)
        } else {
            rawPositionMs.coerceAtLeast(0L)
        }
        tracks.forEach { track -> trackLookup[track.id] = track }
        val snapshot = PlaybackSessionSnapshot(
            queue = tracks,
            currentIndex = targetIndex,
            positionMs = positionMs,
            durationMs = targetTrack.durationMs,
            shuffleEnabled = _state.value.shuffleEnabled,
            repeatMode = _state.value.repeatMode,
            playbackSpeed = _state.value.playbackSpeed,
            savedAtMs = resume.updatedAtMs.takeIf { it > 0L } ?: System.currentTimeMillis()
        )
        // Save failures are swallowed, and the in-memory restore still proceeds.
        withContext(Dispatchers.IO) { runCatching { sessionStore.save(snapshot) } }

        withContext(Dispatchers.Main.immediate) {
            val controller = mediaController
            // Checked again here because playback may have started while suspended on IO.
            if (controller?.isPlaying == true) return@withContext
            if (userStartedPlayback) return@withContext
            // Set before loading, so it stays pending if there is no controller or loading throws.
            pendingRestoredSnapshot = snapshot
            _state.update {
                it.copy(
                    currentTrack = targetTrack,
                    queue = tracks,
                    currentIndex = targetIndex,
                    isPlaying = false
                )
            }
            _progressState.value = PlaybackProgressState(
                positionMs = positionMs,
                durationMs = targetTrack.durationMs
            )
            if (controller != null) {
                runCatching {
                    val media3Items = tracks.map { it.toMediaItem() }
                    // Raised just before the controller's items are replaced by the restored
                    // queue.
                    suppressNextTransitionPlayRecord = true
                    controller.shuffleModeEnabled = snapshot.shuffleEnabled
                    controller.repeatMode = snapshot.repeatMode
                    controller.setMediaItems(media3Items, targetIndex, positionMs)
                    controller.prepare()
                    pendingRestoredSnapshot = null
                }
            }
        }
    }

    /**
     * Jobs are cancelled before the fields and store are reset, so a pending persist cannot write
     * a snapshot after sessionStore.clear().
     */
    fun clearSession() {
        restoreJob?.cancel()
        persistJob?.cancel()
        queuePrepareJob?.cancel()
        radioStartupJob?.cancel()
        radioRefillJob?.cancel()
        stopProgressPolling()
        userStartedPlayback = false
        pendingRestoredSnapshot = null
        suppressNextTransitionPlayRecord = false
        pausedByFlipGesture = false
        gestureControlEngine?.setPlaybackActive(false)
        gestureControlEngine?.clearFlipPauseState()
        radioServedIds.clear()
        trackLookup.clear()
        liveFailoverUrls = emptyList()
        liveFailoverIndex = 0
        liveRadioDial = emptyList()
        liveErrorCallback = null
        // Pausing and clearing the controller run in a launched coroutine and may finish after the
        // state reset below; runCatching swallows any controller exception.
        scope.launch {
            mediaController?.let { controller ->
                runCatching {
                    controller.pause()
                    controller.clearMediaItems()
                }
            }
        }
        _state.value = PlaybackUiState()
        _progressState.value = PlaybackProgressState()
        sessionStore.clear()
    }

    /**
     * The snapshot is built at once on the caller's thread, so it reflects the current state. With
     * an empty queue or no current track nothing is saved or pushed, and each call cancels the
     * previous local save.
     */
    private fun schedulePersistSession(positionOverrideMs: Long? = null) {
        val snapshot = buildCurrentSessionSnapshot(positionOverrideMs) ?: return
        persistJob?.cancel()
        persistJob = scope.launch(Dispatchers.IO) {
            runCatching { sessionStore.save(snapshot) }
        }
        pushSnapshotToCloud(snapshot, forceLive = false)
    }

    /**
     * Live radio takes priority over radio, and radio over track. The push is skipped if
     * currentIndex is outside the queue, and live sessions send no track id and an empty queue.
     */
    private fun pushSnapshotToCloud(snapshot: PlaybackSessionSnapshot, forceLive: Boolean) {
        val current = snapshot.queue.getOrNull(snapshot.currentIndex) ?: return
        val mediaType = when {
            snapshot.activeLiveRadio != null -> "live_radio"
            snapshot.activeRadio != null -> "radio"
            else -> "track"
        }
        scope.launch(Dispatchers.IO) {
            val remoteTrackId = if (snapshot.activeLiveRadio == null) current.id else null
            val radioId = snapshot.activeRadio?.radioId
            val liveId = snapshot.activeLiveRadio?.id
            // Integer division truncates, so 90,999 ms becomes 90 s; a negative value is clamped
            // to 0.
            val seconds = (snapshot.positionMs / 1000L).coerceAtLeast(0L)
            val queue = if (snapshot.activeLiveRadio == null) {
                snapshot.queue.map { it.id }
            } else {
                emptyList()
            }
            repository.pushCloudPlaybackResume(
                mediaType,
                remoteTrackId,
                radioId,
                liveId,
                seconds,
                queue,
                forceLive
            )
        }
    }

    /**
     * Returns null unless there is a queue with a current track. Live streams store position and
     * duration 0 because they are not resumable at an offset.
     */
    private fun buildCurrentSessionSnapshot(positionOverrideMs: Long? = null): PlaybackSessionSnapshot? {
        val current = _state.value
        val queue = current.queue
        if (queue.isEmpty() || current.currentTrack == null) return null
        val isLive = current.isLiveStream
        val controller = mediaController
        // Order of sources: an explicit override, then the controller's position if it has items
        // and reports a value of 0 or more, otherwise the last polled progress. A controller
        // reporting -1 falls through to progress.
        val currentPosition = when {
            isLive -> 0L
            positionOverrideMs != null -> positionOverrideMs
            controller?.mediaItemCount.orZero() > 0 ->
                controller?.currentPosition?.takeIf { it >= 0L } ?: _progressState.value.positionMs
            else -> _progressState.value.positionMs
        }
        // Clamped so a stale index still maps to a real item: an index of 7 with 5 items becomes
        // 4.
        val currentIndex = current.currentIndex.coerceIn(0, queue.lastIndex)
        val durationMs = when {
            isLive -> 0L
            else -> _progressState.value.durationMs.takeIf { it > 0L } ?: queue[currentIndex].durationMs
        }
        return PlaybackSessionSnapshot(
            queue = queue,
            currentIndex = currentIndex,
            positionMs = currentPosition.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            shuffleEnabled = current.shuffleEnabled,
            repeatMode = current.repeatMode,
            playbackSpeed = current.playbackSpeed,
            activeRadio = current.activeRadio?.copy(isLoadingMore = false),
            activeLiveRadio = current.activeLiveRadio?.copy(isReconnecting = false),
            radioServedIds = radioServedIds.toList()
        )
    }

    /**
     * Returns at most maxItems tracks around startIndex, keeping about a quarter behind it, along
     * with startIndex remapped into the slice. With 100 tracks, start 50 and max 20, the slice is
     * 45..64 and the index is 5. With start 98, windowEnd caps at 100, so the window shifts back
     * to 80..99 and the index is 18.
     */
    private fun sliceQueueWindow(
        tracks: List<TrackEntity>,
        startIndex: Int,
        maxItems: Int
    ): Pair<List<TrackEntity>, Int> {
        if (tracks.size <= maxItems) return tracks to startIndex
        val behind = maxItems / 4
        val windowStart = (startIndex - behind).coerceAtLeast(0)
        val windowEnd = (windowStart + maxItems).coerceAtMost(tracks.size)
        val finalStart = (windowEnd - maxItems).coerceAtLeast(0)
        val slice = tracks.subList(finalStart, windowEnd).toList()
        return slice to (startIndex - finalStart).coerceIn(0, slice.lastIndex)
    }

    /**
     * With an empty controller this starts a one-track queue through playQueue; otherwise it
     * inserts the track just after the current item.
     */
    fun playNextInQueue(track: TrackEntity) {
        trackLookup[track.id] = track
        withController { controller ->
            if (controller.mediaItemCount == 0) {
                playQueue(listOf(track), 0, false)
                return@withController
            }
            // coerceAtMost keeps the insert position at most mediaItemCount, which appends when
            // the current item is last.
            val insertIndex = (controller.currentMediaItemIndex + 1).coerceAtMost(controller.mediaItemCount)
            controller.addMediaItem(insertIndex, toMediaItem(track))
            // Compare-and-set retry: if another writer replaced _state between the read and the
            // write, the insert is redone on the newer queue so neither update is lost.
            while (true) {
                val current = _state.value
                val queue = current.queue.toMutableList()
                // The index is clamped to 0..size, so a currentIndex of -1 inserts at the front.
                val stateInsert = (current.currentIndex + 1).coerceIn(0, queue.size)
                queue.add(stateInsert, track)
                if (_state.compareAndSet(current, current.copy(queue = queue))) break
            }
            schedulePersistSession()
        }
    }

    /**
     * Pauses if playing. A live stream seeks to its default position and is prepared again before
     * play, so it does not resume from the old paused point.
     */
    fun togglePlayPause() {
        val coordinator = castCoordinator
        if (coordinator != null && coordinator.handleRemotePlayPauseToggle()) {
            return
        }
        val isLive = _state.value.isLiveStream
        withController { controller ->
            if (controller.isPlaying) {
                controller.pause()
            } else if (isLive) {
                if (controller.mediaItemCount > 0) {
                    controller.seekToDefaultPosition()
                    controller.prepare()
                }
                controller.play()
            } else {
                // Een idle player met items moet vóór play() eerst geprepareerd worden.
                if (controller.playbackState == Player.STATE_IDLE && controller.mediaItemCount > 0) {
                    controller.prepare()
                }
                controller.play()
            }
        }
    }

    /**
     * When nothing follows, this wraps to the first item at 0 ms; an empty controller does
     * nothing.
     */
    fun skipToNext() {
        val coordinator = castCoordinator
        if (coordinator != null) {
            if (coordinator.handleRemoteNext()) return
        }
        // Live radio: zap one station forward instead of advancing within the track queue.
        _state.value.activeLiveRadio?.let { current ->
            zapLiveRadio(current.id, 1)
            return
        }
        val externalTarget = castCoordinator?.isExternalControlSession == true
        withController { controller ->
            if (controller.hasNextMediaItem()) {
                controller.seekToNextMediaItem()
                // For an external control target the local player stays paused and the coordinator
                // is handed the new local queue instead.
                if (externalTarget) { controller.pause(); castCoordinator?.handleNewLocalQueueOnExternalTarget {} } else controller.play()
            } else if (controller.mediaItemCount > 0) {
                controller.seekTo(0, 0L)
                if (externalTarget) { controller.pause(); castCoordinator?.handleNewLocalQueueOnExternalTarget {} } else controller.play()
            }
        }
    }

    /**
     * Live radio zaps one station back; otherwise the current position decides between restarting
     * and moving to the previous item.
     */
    fun skipToPrevious() {
        val coordinator = castCoordinator
        if (coordinator != null) {
            if (coordinator.handleRemotePrevious()) return
        }
        // Live radio: zap backwards through the dial.
        _state.value.activeLiveRadio?.let { current ->
            zapLiveRadio(current.id, -1)
            return
        }
        val externalTarget = castCoordinator?.isExternalControlSession == true
        withController { controller ->
            // Past 3.5 s, restart the current track (unless controlling an external target)
            if (controller.currentPosition > 3500 && !externalTarget) {
                controller.seekTo(0L)
            } else if (controller.hasPreviousMediaItem()) {
                controller.seekToPreviousMediaItem()
                if (externalTarget) { controller.pause(); castCoordinator?.handleNewLocalQueueOnExternalTarget {} } else controller.play()
            } else {
                // The first item has nothing before it, so it restarts instead.
                controller.seekTo(0L)
            }
        }
    }

    // Moves `step` stations along the live radio dial, wrapping around at both ends.
    private fun zapLiveRadio(currentId: String, step: Int) {
        if (liveRadioDial.size <= 1) return
        val currentIndex = liveRadioDial.indexOfFirst { it.id == currentId }
        if (currentIndex < 0) return
        // Adding the size keeps the sum non-negative for steps down to minus the dial size: with 5
        // stations, index 0 and step -1, (0 - 1 + 5) % 5 = 4, the last station.
        val nextIndex = (currentIndex + step + liveRadioDial.size) % liveRadioDial.size
        // Falls back to a no-op error callback when none has been registered.
        startLiveRadio(liveRadioDial[nextIndex], liveRadioDial, liveErrorCallback ?: { })
    }

    fun skipToQueueIndex(index: Int) {
        // Read before entering the controller block, so the whole jump follows one decision.
        val isExternal = castCoordinator?.isExternalControlSession == true
        withController { controller ->
            if (index !in 0 until controller.mediaItemCount) return@withController
            controller.seekTo(index, 0L)
            // When an external session is in control, the local player stays paused and the
            // coordinator is handed the new queue position instead.
            if (isExternal) {
                controller.pause()
                castCoordinator?.handleNewLocalQueueOnExternalTarget { }
            } else {
                controller.play()
            }
        }
    }

    fun seekTo(positionMs: Long) {
        // Live streams have no seekable timeline, so the request is dropped.
        if (_state.value.isLiveStream) {
            return
        }
        val normalizedPosition = positionMs.coerceAtLeast(0L)
        // Progress is updated at once so the UI moves before the controller reports back.
        _progressState.update { it.copy(positionMs = normalizedPosition) }
        pendingRestoredSnapshot = pendingRestoredSnapshot?.copy(positionMs = normalizedPosition)
        // If the coordinator handles the seek remotely, the local controller is not moved and no
        // persist is scheduled.
        if (castCoordinator?.handleRemoteSeek(normalizedPosition) == true) {
            return
        }
        withController { controller ->
            controller.seekTo(normalizedPosition)
        }
        schedulePersistSession(normalizedPosition)
    }

    fun toggleShuffle() {
        withController { controller ->
            controller.shuffleModeEnabled = !controller.shuffleModeEnabled
        }
    }

    fun cycleRepeatMode() {
        withController { controller ->
            controller.repeatMode = when (controller.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        withController { controller ->
            controller.setPlaybackSpeed(speed)
        }
    }

    fun setSleepTimerMinutes(minutes: Int?) {
        sleepTimerJob?.cancel()
        // Null or non-positive minutes cancel the timer and clear its display.
        if (minutes == null || minutes <= 0) {
            _state.update { it.copy(sleepTimerRemainingSec = null) }
            return
        }
        sleepTimerJob = scope.launch {
            // Counts the remaining seconds down in the state and pauses at zero; cancelling the
            // job throws out of its delay first, so no pause happens.
            runSleepTimer(minutes, this@PlaybackController)
        }
    }

    private fun startProgressPolling() {
        // A running loop is reused rather than started twice.
        if (progressJob?.isActive == true) return
        // Resetting the baseline makes the first credit fall at least five seconds after polling
        // starts.
        lastPeriodicPersistAtMs = System.currentTimeMillis()
        progressJob = scope.launch {
            while (isActive) {
                mediaController?.let { controller ->
                    if (controller.isPlaying) {
                        val isLive = _state.value.isLiveStream
                        val positionMs = if (isLive) 0L else controller.currentPosition.coerceAtLeast(0L)
                        // A non-positive controller duration (unknown) keeps the last known
                        // duration.
                        val durationMs = if (isLive) 0L else controller.duration.takeIf { it > 0 } ?: _progressState.value.durationMs
                        if (!isLive) {
                            _progressState.update {
                                it.copy(positionMs = positionMs, durationMs = durationMs)
                            }
                        }

                        val now = System.currentTimeMillis()
                        // Each five-second window of playing time credits a fixed 5 seconds,
                        // checked every 250 ms.
                        if (now - lastPeriodicPersistAtMs >= 5_000L) {
                            lastPeriodicPersistAtMs = now
                            listeningStatsStore.addListeningSeconds(5L)
                            schedulePersistSession(positionMs)
                        }
                    }
                }
                delay(250L)
            }
        }
    }

    private fun stopProgressPolling() {
        progressJob?.cancel()
        progressJob = null
    }

    internal fun toMediaItem(track: TrackEntity): MediaItem = track.toMediaItem()

    /**
     * Adds the active radio to the cloud history for a track that started in it; without a radio
     * or a track nothing is recorded.
     */
    private suspend fun updateRadioHistory(track: TrackEntity?) {
        val radio = _state.value.activeRadio ?: return
        if (track == null) return
        repository.recordCloudHistory("radio", radio.radioId, radio.name, radio.genre)
    }

    // Downloaded tracks play from the offline vault unless a remote stream is sent to Google Cast.
    private fun TrackEntity.toMediaItem(): MediaItem {
        val artworkUri = artworkPath?.let { path ->
            if (path.startsWith("https://", ignoreCase = true) || path.startsWith("http://", ignoreCase = true)) Uri.parse(path) else Uri.fromFile(File(path))
        }
        val extras = Bundle()
        if (uri.startsWith("http", ignoreCase = true)) {
            extras.putString("upmusic_remote_stream_url", uri)
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(album)
            .setArtworkUri(artworkUri)
            .setExtras(extras)
            .build()
        val isRemoteCastStream =
            castCoordinator?.isGoogleCastActive == true && uri.startsWith("http", ignoreCase = true)
        // The original URL is kept when casting an http stream, since the receiver cannot read the
        // vault, or when the track is not downloaded.
        val playbackUri = if (isRemoteCastStream || !offlineVaultManager.isDownloaded(id)) {
            Uri.parse(uri)
        } else {
            OfflineVaultManager.buildVaultUri(id)
        }
        val builder = MediaItem.Builder()
            .setMediaId(id)
            .setUri(playbackUri)
            .setMediaMetadata(metadata)
        val resolvedMimeType = when {
            // An .m3u8 anywhere in the URI forces the HLS type, overriding the stored mimeType.
            uri.contains(".m3u8", ignoreCase = true) -> "application/x-mpegURL"
            mimeType.isNotBlank() -> mimeType
            else -> null
        }
        if (resolvedMimeType != null) {
            builder.setMimeType(resolvedMimeType)
        }
        return builder.build()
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
        internal fun buildFailoverUrls(
            streamUrl: String,
            proxyStreamUrl: String?,
            backupStreamUrl: String?,
            hlsStreamUrl: String? = null
        ): List<String> {
            val primary = streamUrl.trim().takeIf { it.startsWith("https://", ignoreCase = true) }
            val media = proxyStreamUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }
            val hls = hlsStreamUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }
            val backup = backupStreamUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }
            return listOf(primary, media, hls, backup).filterNotNull().distinct()
        }
    }

    /**
     * Data-class equality compares every listed field, so a change in any one makes two keys
     * unequal.
     */
    internal data class WidgetSyncKey(
        val trackId: String?,
        val title: String?,
        val artist: String?,
        val artworkPath: String?,
        val isFavorite: Boolean,
        val isPlaying: Boolean,
        val radioName: String?,
        val liveRadioId: String?,
        val liveRadioFreq: String?,
        val liveRadioPlaying: String?
    )
}

/**
 * Treats a missing controller as having zero items, so the position lookup falls back to polled
 * progress.
 */
private fun Int?.orZero(): Int = this ?: 0
