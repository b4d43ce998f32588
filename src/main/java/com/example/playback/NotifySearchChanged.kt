/*
 * Passes a search-result count to one browser through the session, and does nothing once the
 * service reports it is destroyed.
 */
package com.example.playback

import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

internal fun UpMusicPlaybackService.notifySearchChanged(
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    query: String,
    count: Int,
    params: MediaLibraryService.LibraryParams?,
) {
    if (isServiceDestroyed) return
    session.notifySearchResultChanged(browser, query, count, params)
}
