/*
 * Holds an immutable snapshot of listening statistics: totals, a day streak, favorite and download
 * counts, and top artists, genres and tracks.
 */
package com.example.ui.viewmodel

import com.example.data.local.TopArtistStatRow
import com.example.data.local.TopGenreStatRow
import com.example.data.local.TrackEntity

/**
 * All defaults are zero or empty, so a no-argument instance describes a listener with no history.
 */
data class ListenerStatsUiState(
    val totalListeningSeconds: Long = 0L,
    val totalPlays: Int = 0,
    val activeDaysStreak: Int = 0,
    val favoriteCount: Int = 0,
    val downloadedCount: Int = 0,
    val topArtists: List<TopArtistStatRow> = emptyList(),
    val topGenres: List<TopGenreStatRow> = emptyList(),
    val mostPlayedTracks: List<TrackEntity> = emptyList(),
    val recentlyPlayed: List<TrackEntity> = emptyList(),
    val isGeralRanking: Boolean = false,
    val topTrackPlayCounts: Map<String, Int> = emptyMap()
)
