/*
 * Watches favourite track ids and, on each change after the first, refreshes the favourites browse
 * tab and the favourite button state for the current item.
 */
package com.example.playback

import com.example.data.repository.MusicRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal class AndroidAutoFavoritesObserver(
    private val repo: MusicRepository,
    private val service: UpMusicPlaybackService
) {
    suspend fun observe() {
        // Only ids are compared, so edits to other track fields cause no refresh; drop(1) skips
        // the state already present when collection starts.
        repo.favoriteTracks
            .map { tracks -> tracks.map { it.id } }
            .distinctUntilChanged()
            .drop(1)
            .collect { favIds ->
                withContext(Dispatchers.Main) {
                    val session = service.mediaSession ?: return@withContext
                    session.notifyChildrenChanged("auto_tab_favorites", favIds.size, null)
                    val currentMediaId = session.player.currentMediaItem?.mediaId
                    // Live radio items keep their current layout.
                    if (currentMediaId != null && !currentMediaId.startsWith("live_radio:")) {
                        service.applyFavoriteCustomLayout(favIds.contains(currentMediaId))
                    }
                }
            }
    }
}
