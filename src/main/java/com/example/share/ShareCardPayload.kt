/*
 * Holds the song details that share reads to build its caption.
 */
package com.example.share

data class ShareCardPayload(
    val title: String,
    val artist: String,
    val album: String?,
    val badgeText: String,
    val artworkPath: String?
)
