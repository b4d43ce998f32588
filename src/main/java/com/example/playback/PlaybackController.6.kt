/*
 * Runs radio playback through a media controller and keeps a UI state flow in step with it.
 * Starting a radio station replaces the queue, shuffle, repeat and progress state first, then
 * loads media items into the controller. When few items remain after the current one, a refill
 * fetches more tracks for the same station and appends them. Ids of tracks already served go into
 * a capped list that is passed back to the repository with each fetch. Pausing either toggles an
 * external target or pauses locally and saves the session.
 */
package com.example.playback

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.repository.MusicRepository
import com.example.playback.cast.CastAndRouteCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PlaybackController(
    private val context: Context,
    private val repository: MusicRepository,
    private val sessionStore: PlaybackSessionStore,
) {

    /**
     * Work runs on the main dispatcher under a SupervisorJob, so a failed refill does not cancel
     * other launched work in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    private val _progressState = MutableStateFlow(PlaybackProgressState())

    /**
     * Caches each started or appended radio track by id; nothing here removes entries.
     */
    private val trackLookup = mutableMapOf<String, TrackEntity>()
    /**
     * Ordered oldest first and capped at 120 entries by recordRadioServedIds.
     */
    private val radioServedIds = ArrayList<String>()
    private var pausedByFlipGesture = false

    private var mediaController: MediaController? = null

    /**
     * Volatile makes a new coordinator visible to reads on other threads.
     */
    @Volatile
    private var castCoordinator: CastAndRouteCoordinator? = null

    @Volatile
    private var gestureControlEngine: GestureControlEngine? = null

    private var radioRefillJob: Job? = null

    private suspend fun startPreparedRadioQueue(radioState: ActiveRadioUiState, tracks: List<TrackEntity>) {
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
                isShuffleEnabled = false,
                repeatMode = Player.REPEAT_MODE_OFF,
                activeRadio = radioState,
            )
        }
        // Position restarts at 0 with the first track's duration, and that position is what gets
        // persisted.
        _progressState.value = PlaybackProgressState(0L, tracks.first().durationMs)
        schedulePersistSession(0L)

        val mediaItems = withContext(Dispatchers.Default) {
            buildStartMediaItems(tracks)
        }
        // Read once, so the branch below uses the route state from before the controller call.
        val externalSession = castCoordinator?.isExternalControlSession() == true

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

        // Follow-up work runs on IO, so this method returns without waiting for it.
        scope.launch(Dispatchers.IO) {
            prepareRadioFollowUp(tracks, radioState)
        }
    }

    private fun maybeRefillRadioQueue() {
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
                    current.copy(activeRadio = active.copy(isRefilling = true))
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
                            current.copy(activeRadio = active.copy(isRefilling = false))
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
                    buildRefillMediaItems(filtered)
                }
                mediaController?.let { liveController ->
                    if (_state.value.activeRadio?.radioId == radioId) {
                        liveController.addMediaItems(mediaItems)
                        _state.update { current ->
                            val active = current.activeRadio
                            if (active?.radioId == radioId) {
                                current.copy(
                                    queue = current.queue + filtered,
                                    activeRadio = active.copy(isRefilling = false),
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
                        current.copy(activeRadio = active.copy(isRefilling = false))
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
        if (castCoordinator?.isExternalControlSession() == true && _state.value.isPlaying) {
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
        pushSnapshotToCloud(snapshot = snapshot, force = true)
    }
}
