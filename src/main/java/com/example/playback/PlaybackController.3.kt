/*
 * Connects the UI to a Media3 session. It builds a MediaController for the playback service
 * asynchronously, publishes UI and progress state as StateFlows, and restores a saved session at
 * startup. Restore and connection run in parallel: the restore loads a snapshot on IO and then
 * either syncs from a controller that already has items, or shows the snapshot paused and stores
 * it in pendingRestoredSnapshot. Whichever side sees both a connected controller and the stored
 * snapshot loads it. The userStartedPlayback flag is checked at every step so that a user action
 * always wins over the restore.
 */
package com.example.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.data.local.TrackEntity
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class PlaybackController(
    private val context: Context,
    private val repository: MusicRepository,
    private val preferencesRepository: UserPreferencesRepository,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    private val _progressState = MutableStateFlow(PlaybackProgressState())
    val progressState: StateFlow<PlaybackProgressState> = _progressState.asStateFlow()
    internal var mediaController: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Holds a single action that the connection listener runs and then clears once the controller
     * is ready. A later assignment replaces an earlier one.
     */
    private var pendingAction: ((MediaController) -> Unit)? = null
    /**
     * Set only when no controller with items exists yet. applyPendingRestoreToController nulls it
     * first, so each snapshot is applied at most once.
     */
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    private var restoreJob: Job? = null
    /**
     * Raised just before restored items are loaded into the controller.
     */
    private var suppressNextTransitionPlayRecord = false
    /**
     * Read after each suspending step of the restore and again before the restore is applied, so a
     * snapshot never replaces playback the user started in the meantime.
     */
    private var userStartedPlayback = false
    private val radioServedIds = mutableListOf<String>()
    /**
     * Holds track entities by ID. The restore fills it with every track in the resolved queue.
     */
    internal val trackLookup = mutableMapOf<String, com.example.data.local.TrackEntity>()
    /**
     * Cursor into liveFailoverUrls. The restore resets it to 0 whenever a live station is
     * restored.
     */
    private var liveFailoverIndex = 0
    private var liveFailoverUrls: List<String> = emptyList()
    init {
        observeLiveRadioNowPlaying()
        connectController()
        restoreSavedSession()
    }

    /**
     * Mirrors the live station's now-playing info into the mini-player title/artist.
     * Does not call MediaController — visual subtitle only.
     */
    private fun observeLiveRadioNowPlaying() {
        scope.launch {
            _state
                .map { ui -> ui.activeLiveRadio to ui.liveRadioDisplayLabel }
                .distinctUntilChanged()
                .collectLatest { (live, label) ->
                    if (live == null || !live.isLive) return@collectLatest
                    // This update changes only nowPlaying and not the mapped pair, so
                    // distinctUntilChanged does not re-emit it and the observer cannot loop. It
                    // leaves the state unchanged when nothing is playing or the current item is
                    // not live radio.
                    _state.update { current ->
                        val currentNp = current.nowPlaying ?: return@update current
                        if (!currentNp.isLiveRadio) return@update current
                        current.copy(
                            nowPlaying = currentNp.copy(
                                title = live.name,
                                artist = label
                            )
                        )
                    }
                }
        }
    }

    private fun restoreSavedSession() {
        // Cancelling the previous job ensures that only one restore coroutine can write state at a
        // time.
        restoreJob?.cancel()
        restoreJob = scope.launch {
            val saved = withContext(Dispatchers.IO) {
                preferencesRepository.loadPlaybackSessionSnapshot()
            } ?: return@launch
            if (userStartedPlayback) return@launch
            val freshById = withContext(Dispatchers.IO) {
                repository.fetchTracksByIdsFresh(saved.queue.map { track -> track.id })
                    .associateBy { track -> track.id }
            }
            // Checked again because the user may have started playback during the track fetch.
            if (userStartedPlayback) return@launch
            // Fresh database copies replace the saved ones by ID. A track that was not found keeps
            // its saved copy, so the queue keeps its length and order.
            val resolvedQueue = saved.queue.map { track -> freshById[track.id] ?: track }
            if (resolvedQueue.isEmpty()) return@launch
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
            // Forced to not playing because nothing plays right after a restore.
            val normalizedLive = saved.activeLiveRadio?.copy(isPlaying = false)
            // Live streams have no position or duration worth restoring.
            val snapshot = saved.copy(
                queue = resolvedQueue,
                currentIndex = safeIndex,
                positionMs = if (saved.activeLiveRadio?.isLive == true) 0L else positionMs,
                durationMs = if (saved.activeLiveRadio?.isLive == true) 0L else durationMs,
                activeRadio = saved.activeRadio?.copy(isLoading = false),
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
                    nowPlaying = selected,
                    queue = resolvedQueue,
                    queueIndex = safeIndex,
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
        controller.playbackSpeed = restore.playbackSpeed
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
                // A failed connection is swallowed here. In that case mediaController stays null
                // and pendingAction is never run.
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
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }
    companion object
}
