/*
 * Holds one playlist with its track count and the artwork of its first track, for lists of
 * playlists.
 */
package com.example.data.local

data class PlaylistSummaryRow(
    val id: Long,
    val name: String,
    val description: String,
    val trackCount: Int,
    val coverUrl: String?,
    val fallbackArtwork: String?,
    val remoteId: String?
)
