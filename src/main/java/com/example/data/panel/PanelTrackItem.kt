/*
 * Describes one track with its stream and cover addresses, tags, format and duration.
 */
package com.example.data.panel

/**
 * File size and play count default to zero when omitted.
 */
data class PanelTrackItem(
    val id: String,
    val title: String,
    val streamUrl: String,
    val coverUrl: String?,
    val genre: String?,
    val artist: String,
    val album: String,
    val catalogId: String?,
    val format: String,
    val durationSec: Long,
    val fileSizeBytes: Long = 0L,
    val playCount: Long = 0L,
)
