/*
 * Captures what is needed to restore a playback session: the queue, the position, the modes and
 * any active radio.
 */
package com.example.playback

import com.example.data.local.TrackEntity

/**
 * savedAtMs defaults to the time of construction.
 */
data class PlaybackSessionSnapshot(
    val queue: List<TrackEntity>,
    val currentIndex: Int,
    val positionMs: Long,
    val durationMs: Long,
    val shuffleEnabled: Boolean,
    val repeatMode: Int,
    val playbackSpeed: Float,
    val activeRadio: ActiveRadioUiState? = null,
    val activeLiveRadio: ActiveLiveRadioUiState? = null,
    val radioServedIds: List<String> = emptyList(),
    val savedAtMs: Long = System.currentTimeMillis(),
)
