package com.example.widget

/**
 * Snapshot of the track state shown by the home-screen widget.
 */
data class WidgetTrackSnapshot(
    val trackId: String? = null,
    val title: String = "",
    val artist: String = "",
    val artworkPath: String? = null,
    val isPlaying: Boolean = false,
    val isFavorite: Boolean = false,
    val activeRadioName: String? = null,
    val isLiveStream: Boolean = false,
    val liveFrequency: String? = null
)
