/*
 * Holds one row pairing an artist with its total play count and one of its artworks.
 */
package com.example.data.local

data class TopArtistStatRow(
    val artist: String,
    val totalPlays: Int,
    val artworkPath: String?
)
