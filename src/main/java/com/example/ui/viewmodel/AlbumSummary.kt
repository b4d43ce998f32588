/*
 * Groups an album's tracks with its name, artist, optional artwork path and count.
 */
package com.example.ui.viewmodel

import com.example.data.local.TrackEntity

data class AlbumSummary(
    val name: String,
    val artist: String,
    val artworkPath: String?,
    val trackCount: Int,
    val tracks: List<TrackEntity>
)
