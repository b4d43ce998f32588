/*
 * Flips a track's favorite flag in the repository, then refreshes the favorite button layout on
 * the main thread. The future is always completed, with success or an unknown-error result.
 */
package com.example.playback

import androidx.media3.session.SessionResult
import com.example.AppContainer
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Branch body for `MediaSession.Callback.onCustomCommand` toggling the favorite button:
 * read the current favorite state, toggle it via the repository, update the player's
 * favorite custom layout on the main thread and `future.set` the result.
 */
internal suspend fun toggleFavoriteFromCustomCommand(
    future: SettableFuture<SessionResult>,
    appContainer: AppContainer,
    currentId: String,
    service: UpMusicPlaybackService,
) {
    val success = kotlin.runCatching {
        // A missing track gives null here, which counts as not favorite, so newFav becomes true.
        val track = appContainer.musicRepository.getTracksByIds(listOf(currentId))[currentId]
        val isFav = track?.isFavorite == true
        val newFav = !isFav
        // The repository is given the current state.
        appContainer.musicRepository.toggleFavorite(currentId, isFav)
        withContext(Dispatchers.Main) {
            // If the service is already destroyed, the layout update is skipped, but the result
            // still reports success.
            if (!service.isServiceDestroyed) service.applyFavoriteCustomLayout(newFav)
        }
        // An exception from the lookup, the toggle or the layout step makes success a failure,
        // which maps to RESULT_ERROR_UNKNOWN below.
        true
    }
    future.set(SessionResult(
        if (success.isSuccess) SessionResult.RESULT_SUCCESS else SessionResult.RESULT_ERROR_UNKNOWN
    ))
}
