/*
 * Immutable picture of remote playback at one moment: device, track metadata, position, volume and
 * optional radio name.
 */
package com.example.playback.cast

data class ConnectRemoteStateSnapshot(
    val deviceLabel: String,
    val isPlaying: Boolean,
    val isLive: Boolean,
    val trackId: String?,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val volume: Float,
    val radioName: String?,
)
