/*
 * Folds each now-playing result for the given station into playback state, rewriting the station
 * record, the current track's title and cover, and the lookup cache.
 */
package com.example.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

// Polls the station's now-playing metadata while the scope is active.
internal suspend fun refreshLiveRadioNowPlaying(
    controllerScope: CoroutineScope,
    controller: PlaybackController,
    liveRadioId: Pair<String?, Boolean>
) {
    val (id, isActive) = liveRadioId
    // Nothing is polled unless an id is present and flagged active.
    if (id == null || !isActive) return
    while (controllerScope.isActive) {
        // A failed fetch counts as no data, so the loop still waits and retries.
        val nowPlaying = runCatching {
            controller.repository.fetchLiveRadioNowPlaying(id)
        }.getOrNull()
        if (nowPlaying != null) {
            controller._state.update { current ->
                val activeLiveRadio = current.activeLiveRadio ?: return@update current
                // Drops results for a station that is no longer active.
                if (activeLiveRadio.id != id) return@update current
                val updatedLiveRadio = activeLiveRadio.copy(
                    nowPlayingTitle = nowPlaying.title,
                    nowPlayingArtist = nowPlaying.artist,
                    nowPlayingRawTitle = nowPlaying.rawTitle,
                    nowPlayingCoverUrl = nowPlaying.coverUrl ?: activeLiveRadio.nowPlayingCoverUrl
                )
                // Blank now-playing text falls back to the metadata subtitle, and the now-playing
                // cover wins over the station cover.
                val display = updatedLiveRadio.nowPlayingDisplay.ifBlank { updatedLiveRadio.metadataSubtitle }
                val cover = updatedLiveRadio.nowPlayingCoverUrl ?: updatedLiveRadio.coverUrl
                val updatedTrack = current.currentTrack?.copy(title = display, artworkPath = cover)
                updatedTrack?.let { controller.trackLookup[it.id] = it }
                current.copy(
                    currentTrack = updatedTrack ?: current.currentTrack,
                    queue = updatedTrack?.let { listOf(it) } ?: current.queue,
                    activeLiveRadio = updatedLiveRadio
                )
            }
        }
        delay(18_000)
    }
}
