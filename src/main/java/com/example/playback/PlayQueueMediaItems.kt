/*
 * Builds media items for the given windowed tracks in the same order, leaving each conversion to
 * the controller's toMediaItem.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import com.example.data.local.TrackEntity

internal class PlayQueueMediaItems(
    private val windowedTracks: List<TrackEntity>,
    private val controller: PlaybackController,
) {
    fun mediaItems(): List<MediaItem> {
        return windowedTracks.map { track ->
            controller.toMediaItem(track)
        }
    }
}
