/*
 * Resolves the playback to resume and completes the future with its items, or with an empty list
 * and unset index and position when resolution throws, returns null or has no items.
 */
package com.example.playback

import androidx.media3.common.C
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.SettableFuture

internal suspend fun UpMusicPlaybackService.resumePlayback(
    future: SettableFuture<MediaSession.MediaItemsWithStartPosition>,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
) {
    val playback = runCatching { callback.library.resolvePlaybackResumption() }.getOrNull()
    if (playback != null && playback.mediaItems.isNotEmpty()) {
        // The controller hears of the auto-selection only on this path, before the future
        // completes.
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
