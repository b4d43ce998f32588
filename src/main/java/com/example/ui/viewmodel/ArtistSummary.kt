/*
 * Pairs an artist name with its tracks, a count and optional artwork.
 */
package com.example.ui.viewmodel

import com.example.data.local.TrackEntity

data class ArtistSummary(
    val name: String,
    val trackCount: Int,
    val artworkPath: String?,
    val tracks: List<TrackEntity>
)
