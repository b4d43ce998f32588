/*
 * Holds playback UI state and playback progress in two separate state flows, and builds a
 * transport bridge through which a remote-connect layer can read that state, drive local playback,
 * push remote state in and open audio streams. The bridge's getters take snapshots of both flows,
 * and its commands go either to the media controller or to helpers of this class such as
 * playQueue, seekTo and withController. Two private observers collect _state. One maps the current
 * track id to its queue index, and the other pushes widget art and play state when the track or
 * the playing flag changes. Position changes live only in _progressState, so they never wake those
 * observers.
 */
package com.example.playback

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.media3.session.MediaController
import com.example.data.local.TrackEntity
import com.example.data.offline.OfflineVaultManager
import com.example.playback.cast.ConnectLoadPayload
import com.example.playback.cast.ConnectMediaItemPayload
import com.example.playback.cast.ConnectRemoteStateSnapshot
import com.example.playback.cast.PlaybackTransportBridge
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * PlaybackController exposes playback state flows to consumers.
 */
class PlaybackController(
    private val context: Context,
    private val offlineVaultManager: OfflineVaultManager,
    private val scope: CoroutineScope
) {
    /**
     * Nullable, so pauseLocalPlayback's safe call does nothing when no controller is attached,
     * though it still marks the state as not playing.
     */
    private var mediaController: MediaController? = null

    private val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state

    /**
     * Kept apart from _state so position updates don't re-emit the UI state; bridge snapshots read
     * it, and remote sync writes it.
     */
    private val _progressState = MutableStateFlow(PlaybackProgressState())

    /**
     * Keyed by track id; openOfflineOrLocalAudioStream reads it only for tracks the offline vault
     * does not hold, and an unknown id gives null.
     */
    private val trackLookup: MutableMap<String, TrackEntity> = mutableMapOf()

    /**
     * Volatile, so a listener set on one thread is visible to coroutines that read it on another.
     */
    @Volatile private var onTrackPlayed: (suspend (String) -> Unit)? = null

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

            override fun currentQueuePayload(controllerName: String): ConnectLoadPayload? {
                val snapshot = _state.value
                // Needs both a non-empty queue and a current track, otherwise null.
                if (snapshot.queue.isEmpty() || snapshot.currentTrack == null) return null
                // startIndex is clamped into the queue, e.g. currentIndex 7 with 5 tracks gives 4
                // and -1 gives 0; position is 0 for live streams, with negatives raised to 0.
                return ConnectLoadPayload(
                    deviceName = controllerName,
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
                    liveRadioFrequency = snapshot.activeLiveRadio?.frequency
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
                        folderPath = "upmusic-connect://peer",
                        folderLabel = payload.liveRadioName ?: payload.radioName ?: "Up Music Connect",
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
                        folderPath = null,
                        folderLabel = snapshot.radioName ?: "Up Music Connect",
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
                    remoteSessionEnded(lastPositionMs)
                }
            }

            override fun openOfflineOrLocalAudioStream(trackId: String): Pair<Long, InputStream>? {
                // Downloaded tracks are served from the vault as plaintext length plus decrypted
                // stream; any exception gives null, with no fallback to trackLookup.
                if (offlineVaultManager.isDownloaded(trackId)) {
                    return runCatching {
                        val session = offlineVaultManager.openDecryptedSession(trackId)
                        session.plaintextLength to offlineDecryptedStream(session)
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

    // Track active track-id changes and update currentIndex (1ms debounce).
    // Does NOT update queue here.

    private fun observeActiveTrackOnly() {
        // flatMapLatest cancels a pending 1 ms wait when a newer id arrives, so only the latest id
        // is looked up; a null id emits nothing.
        scope.launch {
            _state
                .map { it.currentTrack?.id }
                .distinctUntilChanged()
                .flatMapLatest { targetId ->
                    flow {
                        if (targetId != null) {
                            delay(1L)
                            // The queue is read after the delay; an id not in the queue gives -1.
                            emit(targetId to _state.value.queue.indexOfFirst { it.id == targetId })
                        }
                    }
                }
                .collect { (targetId, matchedIndex) ->
                    _state.update { state ->
                        if (matchedIndex >= 0 && matchedIndex != state.currentIndex) {
                            // Writes only when the id was found and the index actually differs.
                            state.copy(currentIndex = matchedIndex)
                        } else {
                            state
                        }
                    }
                    if (matchedIndex >= 0) {
                        val track = _state.value.queue.getOrNull(matchedIndex)
                        val bgn = track?.backgroundArt
                        val obj = track?.objectArt
                        // The previous art id is read before it is overwritten with this track id,
                        // so strongReset compares against the old one.
                        val old = com.example.widget.WidgetUpdater.getLastArt(context)
                        com.example.widget.WidgetUpdater.setLastArt(context, targetId)
                        // While playing, only a refresh is requested; when paused, a full update
                        // runs with a strong reset if the track id changed.
                        if (_state.value.isPlaying) {
                            com.example.widget.WidgetUpdater.requestRefresh(context, background = bgn, objectImg = obj)
                        } else {
                            com.example.widget.WidgetUpdater.updateAll(context, _state.value.isPlaying, strongReset = targetId != old, background = bgn, objectImg = obj)
                        }
                    }
                }
        }
    }

    // Trigger widget updates ONLY when playback state or metadata actually changes.
    // Position ticks will NOT trigger this since _progressState is a separate flow.

    private fun observeWidgetUpdates() {
        // The key pairs the track with isPlaying and is compared with equals, so a change to
        // either, including any track field, triggers a widget update.
        scope.launch {
            _state
                .map { it.currentTrack to it.isPlaying }
                .distinctUntilChanged()
                .collect { (key, _) ->
                    if (key == null) return@collect
                    val bgn = key.backgroundArt
                    val obj = key.objectArt
                    // Read before setLastArt, so the strongReset comparison uses the previously
                    // stored id.
                    val currentArt = com.example.widget.WidgetUpdater.getLastArt(context)
                    
                    com.example.widget.WidgetUpdater.setLastArt(context, key.id)
                    
                    // Reads isPlaying from the latest state instead of the collected pair, so it
                    // may reflect a newer value.
                    if (_state.value.isPlaying) {
                        com.example.widget.WidgetUpdater.requestRefresh(
                            context = context,
                            background = bgn,
                            objectImg = obj
                        )
                    } else {
                        com.example.widget.WidgetUpdater.updateAll(
                            context = context,
                            isPlaying = _state.value.isPlaying,
                            strongReset = key.id != currentArt,
                            background = bgn,
                            objectImg = obj
                        )
                    }
                }
        }
    }
}
