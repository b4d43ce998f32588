/*
 * Immutable value holding one media item's metadata, stream address, duration and live flag.
 */
package com.example.playback.cast

data class ConnectMediaItemPayload(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val streamUrl: String,
    val artworkUrl: String?,
    val durationMs: Long,
    val isLive: Boolean,
)
