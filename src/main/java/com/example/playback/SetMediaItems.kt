/*
 * Turns the controller's requested items and start point into the playback to use, then completes
 * the future with it; a throw, a null or an empty result completes it with an empty list and unset
 * index and position.
 */
package com.example.playback

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.SettableFuture

internal suspend fun UpMusicPlaybackService.setMediaItems(
    future: SettableFuture<MediaSession.MediaItemsWithStartPosition>,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
    mediaItems: List<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
) {
    val playback = runCatching {
        callback.library.resolvePlaybackSelection(
            requestedItems = mediaItems.toList(),
            requestedStartIndex = startIndex,
            requestedStartPositionMs = startPositionMs,
        )
    }.getOrNull()

    if (playback != null && playback.mediaItems.isNotEmpty()) {
        // Only a non-empty result notifies the controller, and it does so before the future is
        // set.
        notifyControllerOfAutoSelection(playback)
        future.set(
            MediaSession.MediaItemsWithStartPosition(
                playback.mediaItems,
                playback.startIndex,
                playback.startPositionMs,
            )
        )
    } else {
        future.set(
            MediaSession.MediaItemsWithStartPosition(
                emptyList(),
                C.INDEX_UNSET,
                C.TIME_UNSET,
            )
        )
    }
}
