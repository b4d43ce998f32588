/*
 * Sets the session's custom layout from a looked-up track, only while the service is alive and
 * that media id is still playing.
 */
package com.example.playback

import com.example.data.local.TrackEntity

internal suspend fun UpMusicPlaybackService.applyFavoriteCustomButtonIfCurrent(
    mediaId: String,
    track: TrackEntity?,
) {
    if (isServiceDestroyed) return
    val session = mediaSession ?: return
    // This drops stale results if the item changed during the lookup.
    if (session.player.currentMediaItem?.mediaId != mediaId) return
    // A missing track clears the whole custom layout.
    if (track == null) {
        session.setCustomLayout(emptyList())
    } else {
        applyFavoriteCustomLayout(track.isFavorite)
    }
}
