/*
 * Fetches one track by media id off the caller's context, then applies its favorite state on the
 * main thread.
 */
package com.example.playback

import com.example.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UpMusicPlaybackService.refreshFavoriteCustomButtonFor(
    appContainer: AppContainer,
    mediaId: String,
) {
    // Any thrown failure becomes null, which clears the custom layout downstream.
    val track = runCatching {
        appContainer.musicRepository.getTracksByIds(listOf(mediaId))[mediaId]
    }.getOrNull()
    // The current-item check inside runs here, after the lookup has finished.
    withContext(Dispatchers.Main) {
        applyFavoriteCustomButtonIfCurrent(mediaId, track)
    }
}
