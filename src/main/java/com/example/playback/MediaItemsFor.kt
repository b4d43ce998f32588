package com.example.playback

import androidx.media3.common.MediaItem

import com.example.data.local.TrackEntity

/** The `MediaItem` line-up Media3 is handed for a playable list. */
internal fun PlaybackController.mediaItemsFor(tracks: List<TrackEntity>): List<MediaItem> =
    tracks.map { toMediaItem(it) }
