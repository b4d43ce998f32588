/*
 * Keeps a media controller and two state flows (UI state and progress) in step for one playback
 * session. Queue edits go to both the controller and the UI state, and snapshots of that state are
 * saved locally and pushed as a cloud resume record. Play/pause, next and previous first offer the
 * action to the cast coordinator, then handle live radio by zapping stations, and only after that
 * drive the local controller. The lateinit fields (repository, scope, state flows, sessionStore,
 * radioServedIds) must be assigned before any method runs, because reading an unassigned one
 * throws.
 */
package com.example.playback

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.repository.MusicRepository
import com.example.playback.cast.CastAndRouteCoordinator
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PlaybackController {

    /**
     * Track entities by id, filled by playNextInQueue and emptied only by clearSession.
     */
    private val trackLookup = mutableMapOf<String, TrackEntity>()
    internal var mediaController: MediaController? = null
    internal lateinit var repository: MusicRepository
    private lateinit var scope: CoroutineScope
    private lateinit var state: StateFlow<PlaybackUiState>
    internal lateinit var _state: MutableStateFlow<PlaybackUiState>
    internal lateinit var _progressState: MutableStateFlow<PlaybackProgressState>
    private var userStartedPlayback = false
    internal lateinit var sessionStore: PlaybackSessionStore
    /**
     * Job handles are kept so that a newer launch or clearSession can cancel the earlier work.
     */
    private var queuePrepareJob: Job? = null
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    private var restoreJob: Job? = null
    private var persistJob: Job? = null
    // Al geserveerde radio-ids; worden mee in de sessiesnapshot bewaard.
    private lateinit var radioServedIds: ArrayList<String>
    private var radioStartupJob: Job? = null
    private var radioRefillJob: Job? = null
    // Suppresses one play record on the next transition.
    private var suppressNextTransitionPlayRecord = false
    internal var pausedByFlipGesture: Boolean = false
    private var liveFailoverUrls: List<String> = emptyList()
    /**
     * Position in liveFailoverUrls; clearSession resets both together so the index never points
     * into an older list.
     */
    private var liveFailoverIndex = 0
    private var liveRadioDial: List<PanelLiveRadioItem> = emptyList()
    private var liveErrorCallback: ((String) -> Unit)? = null

    /**
     * Volatile so that a coordinator set from another thread is seen on the next read;
     * togglePlayPause copies it once, so its null check and its call use the same instance.
     */
    @Volatile
    private var castCoordinator: CastAndRouteCoordinator? = null
    @Volatile
    private var gestureControlEngine: GestureControlEngine? = null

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
            activeRadio = current.activeRadio?.copy(isLoading = false),
            activeLiveRadio = current.activeLiveRadio?.copy(isLoading = false),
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
                playQueue(listOf(track), 0)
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
        val externalTarget = castCoordinator?.isExternalControlSession() == true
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
        val externalTarget = castCoordinator?.isExternalControlSession() == true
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

}

/**
 * Treats a missing controller as having zero items, so the position lookup falls back to polled
 * progress.
 */
private fun Int?.orZero(): Int = this ?: 0
