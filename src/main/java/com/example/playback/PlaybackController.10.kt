/*
 * Drives a Media3 MediaController for queue jumps, seeking, shuffle, repeat, speed and a sleep
 * timer, and mirrors playback progress into two state flows. A polling loop reads the controller
 * while it plays, updates progress, and every five seconds credits listening time and persists the
 * session. Seeks and queue jumps first consult the cast coordinator, so a remote or external
 * target can take over from the local player. Tracks become MediaItems that pick either a vault
 * URI or the remote URL. All coroutines run on the main dispatcher.
 */
package com.example.playback

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.stats.ListeningStatsStore
import com.example.playback.cast.CastAndRouteCoordinator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlaybackController(
    private val offlineVaultManager: OfflineVaultManager,
    private val listeningStatsStore: ListeningStatsStore
) {
    /**
     * SupervisorJob keeps a failure in one child, such as the sleep timer, from cancelling the
     * polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(PlaybackUiState())
    private val _progressState = MutableStateFlow(PlaybackProgressState())

    private var mediaController: MediaController? = null
    private var progressJob: Job? = null
    private var sleepTimerJob: Job? = null
    /**
     * seekTo keeps this snapshot's position in step with the user's latest seek.
     */
    private var pendingRestoredSnapshot: PlaybackSessionSnapshot? = null
    /** Last time the polling loop persisted the session and counted listening time. */
    private var lastPeriodicPersistAtMs: Long = 0L
    private var liveErrorCallback: ((String) -> Unit)? = null
    private var liveRadioDial: List<PanelLiveRadioItem> = emptyList()

    /**
     * Volatile so that a write from any thread is seen by the next reader.
     */
    @Volatile
    private var castCoordinator: CastAndRouteCoordinator? = null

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
        val isExternal = castCoordinator?.isExternalControlSession() == true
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
            _state.update { it.copy(sleepTimerMinutes = null) }
            return
        }
        sleepTimerJob = scope.launch {
            // elapsedRealtime is monotonic, so wall-clock changes do not move the deadline; the
            // Long factor keeps the product from overflowing Int.
            val endAt = SystemClock.elapsedRealtime() + minutes * 60_000L
            _state.update { it.copy(sleepTimerMinutes = minutes) }
            while (SystemClock.elapsedRealtime() < endAt) {
                delay(1_000L)
                val remainingSeconds = ((endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L) / 1_000L).toInt()
                // Rounds up to whole minutes: 61 s left shows 2, 60 s shows 1, and 0 s clears the
                // value.
                _state.update { it.copy(sleepTimerMinutes = if (remainingSeconds <= 0) null else (remainingSeconds + 59) / 60) }
            }
            // Reached only when the loop ends normally; cancelling the job throws out of delay
            // first, so no pause happens.
            withController { controller ->
                controller.pause()
            }
            _state.update { it.copy(sleepTimerMinutes = null) }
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
                    } else {
                        lastPeriodicPersistAtMs = System.currentTimeMillis()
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
            castCoordinator?.isGoogleCastActive() == true && uri.startsWith("http", ignoreCase = true)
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

    companion object {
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
    private data class WidgetSyncKey(
        val trackId: String?,
        val title: String?,
        val artist: String?,
        val artworkPath: String?,
        val isFavorite: Boolean,
        val isPlaying: Boolean,
        val radioName: String?,
        val liveRadioId: String?,
        val liveFrequency: String?,
        val liveNowPlaying: String?
    )
}
