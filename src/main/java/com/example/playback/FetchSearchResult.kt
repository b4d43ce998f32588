/*
 * Runs a paged library search and completes the caller's future with the result, so the future is
 * always set, whether the lookup succeeds or throws.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture

internal suspend fun UpMusicPlaybackService.fetchSearchResult(
    future: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
    query: String,
    page: Int,
    pageSize: Int,
    params: MediaLibraryService.LibraryParams?,
) {
    val result = runCatching {
        callback.library.getSearchResult(query, page, pageSize, params)
    }.getOrElse {
        LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
    }
    future.set(result)
}
