/*
 * Fetches one page of a parent's children from the library and always completes the future. It
 * carries the library's own result or, on any exception, an error result.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture

/**
 * Branch body for `MediaLibrarySession.Callback.onGetChildren(..)` — delegates to the
 * underlying library implementation and `future.set`s the result (errors become
 * `LibraryResult.ofError(-1)`).
 */
internal suspend fun loadChildrenResult(
    future: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
    parentId: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?,
) {
    // The parent id, page, page size and params pass through unchanged, with no range check here.
    val result = kotlin.runCatching {
        callback.library.getChildren(parentId, page, pageSize, params)
    }.getOrElse { LibraryResult.ofError(-1) }
    // Thrown errors become ofError(-1) before this point, so the future is always set.
    future.set(result)
}
