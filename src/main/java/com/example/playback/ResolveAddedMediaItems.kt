/*
 * Resolves the items a controller asks to add into a playable queue through the library, and
 * completes the future with that queue. The controller is told of the selection only when at least
 * one item results.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import com.google.common.util.concurrent.SettableFuture

/**
 * Branch body for `MediaSession.Callback.onAddMediaItems(..)`: resolves the added items into a
 * playable queue starting at index 0, notifies the controller of the selection and sets the
 * resolved items on the future.
 */
internal suspend fun resolveAddedMediaItems(
    service: UpMusicPlaybackService,
    future: SettableFuture<MutableList<MediaItem>>,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
    mediaItems: List<MediaItem>,
) {
    // Building the playable queue from resolvePlaybackSelection keeps the player's queue and the
    // notification in sync.
    val resolved = kotlin.runCatching {
        // The whole input is passed as a copy, with start index 0 and position 0L. Any exception
        // here becomes null through getOrNull.
        callback.library.resolvePlaybackSelection(mediaItems.toList(), 0, 0L)
    }.getOrNull()
    // A null result (an exception) and an empty queue take the same path, so both complete with an
    // empty list.
    if (resolved != null && resolved.mediaItems.isNotEmpty()) {
        // Runs before the future is set, and never when nothing resolved.
        service.notifyControllerOfAutoSelection(resolved)
        val list = resolved.mediaItems.toMutableList()
        future.set(list)
    } else {
        // Resolution failed or produced nothing: report no items.
        future.set(mutableListOf())
    }
}
