/*
 * Keeps batch order and size, one item per track, each built by the controller's toMediaItem.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import com.example.data.local.TrackEntity

/** Radio queue refill: maps the filtered batch of tracks to media items. */
internal class RadioMediaItemsBuilder(
    private val filteredBatch: List<TrackEntity>,
    private val controller: PlaybackController
) {
    fun build(): List<MediaItem> = filteredBatch.map { controller.toMediaItem(it) }
}
