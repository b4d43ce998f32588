/*
 * Holds an immutable snapshot of library screen data: track lists, playlists, album and artist
 * summaries, download and vault storage counters, and an optional status message.
 */
package com.example.ui.viewmodel

import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity

/**
 * All defaults are empty or zero, so a no-argument instance describes an empty library.
 */
data class LibraryUiState(
    val tracks: List<TrackEntity> = emptyList(),
    val favoriteTracks: List<TrackEntity> = emptyList(),
    val recentlyPlayed: List<TrackEntity> = emptyList(),
    val playlists: List<PlaylistWithTracks> = emptyList(),
    val albums: List<AlbumSummary> = emptyList(),
    val artists: List<ArtistSummary> = emptyList(),
    val downloadedCount: Int = 0,
    val vaultUsedBytes: Long = 0L,
    // 1 GiB
    val vaultMaxBytes: Long = 1073741824L,
    val statusMessage: String? = null
)
