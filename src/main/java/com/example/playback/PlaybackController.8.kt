/*
 * Rebuilds a paused playback session from a cloud resume record and exposes it through a UI state
 * flow and a progress state flow. The restore runs a series of guards first: no playback the user
 * started, no record from this device, and no local save that is at least as new. It then maps
 * remote ids to local tracks through the repository on the IO dispatcher and saves a snapshot to
 * the session store. Finally, on Main, it applies the snapshot to the flows and to the Media3
 * controller when one is attached.
 */
package com.example.playback

import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.panel.CloudPlaybackResumeState
import com.example.data.panel.UpMusicPanelSource
import com.example.data.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlaybackController(
    private val repository: MusicRepository,
    private val sessionStore: PlaybackSessionStore
) {
    private val _state = MutableStateFlow(PlaybackUiState())

    private val _progressState = MutableStateFlow(PlaybackProgressState())

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var mediaController: MediaController? = null
    /**
     * Holds a restored snapshot until a controller has been loaded and prepared with it.
     */
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    private var suppressNextTransitionPlayRecord = false
    private var userStartedPlayback = false
    /**
     * Cache of tracks keyed by local id, filled with every track of a restored queue.
     */
    private val trackLookup = mutableMapOf<String, TrackEntity>()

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
}
