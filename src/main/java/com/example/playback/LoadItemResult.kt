/*
 * Looks up one media item by id in the library and completes the future. It carries that result
 * or, if the lookup throws, an error result.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import com.google.common.util.concurrent.SettableFuture

/**
 * Branch body for `MediaLibrarySession.Callback.onGetItem(..)` — looks up an item by id
 * in the underlying library and `future.set`s the result (errors become
 * `LibraryResult.ofError(-1)`).
 */
internal suspend fun loadItemResult(
    future: SettableFuture<LibraryResult<MediaItem>>,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
    mediaId: String,
) {
    // The id is passed as given, so an unknown id gets whatever result the library returns.
    val result = kotlin.runCatching {
        callback.library.getItem(mediaId)
    }.getOrElse { LibraryResult.ofError(-1) }
    future.set(result)
}
