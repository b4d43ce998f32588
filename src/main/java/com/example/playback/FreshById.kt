package com.example.playback

import com.example.data.local.TrackEntity
import com.example.data.repository.MusicRepository

/** Returns up-to-date metadata for every restored id. */
internal suspend fun PlaybackController.freshById(saved: PlaybackSessionSnapshot): Map<String, TrackEntity> =
    repository.getTracksByIds(saved.queue.map { it.id })
