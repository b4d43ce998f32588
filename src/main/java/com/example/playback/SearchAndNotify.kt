/*
 * Counts a query's matches, notifies the browser on the main thread, then completes the future
 * with an empty success.
 */
package com.example.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UpMusicPlaybackService.searchAndNotify(
    future: SettableFuture<LibraryResult<Void>>,
    params: MediaLibraryService.LibraryParams?,
    callback: UpMusicPlaybackService.UpMusicLibraryCallback,
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
) {
    // A failing search reports a count of 0 instead of an error.
    val count = runCatching { callback.library.search(query).size }.getOrDefault(0)
    withContext(Dispatchers.Main) {
        notifySearchChanged(session, browser, query, count, params)
    }
    // The future is set only after the notification returns, so completion comes after the browser
    // has been told.
    future.set(LibraryResult.ofVoid(params))
}
