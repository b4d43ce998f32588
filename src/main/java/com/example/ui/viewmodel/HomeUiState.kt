/*
 * Immutable snapshot of home screen data: counts, track, album and playlist lists, shelves, radios
 * and a syncing flag.
 */
package com.example.ui.viewmodel

import com.example.data.local.AlbumSummaryRow
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem

/**
 * Every field defaults to zero, false or an empty list, so HomeUiState() is a valid empty state,
 * and since all properties are val, changes go through copy.
 */
data class HomeUiState(
    val totalTrackCount: Int = 0,
    val favoriteCount: Int = 0,
    val recentTracks: List<TrackEntity> = emptyList(),
    val recentlyPlayed: List<TrackEntity> = emptyList(),
    val featuredAlbums: List<AlbumSummaryRow> = emptyList(),
    val featuredPlaylists: List<PlaylistSummaryRow> = emptyList(),
    val isSyncing: Boolean = false,
    val homeSections: List<HomeShelfUiModel> = emptyList(),
    val topTracks: List<TrackEntity> = emptyList(),
    val radios: List<PanelRadioItem> = emptyList(),
    val liveRadios: List<PanelLiveRadioItem> = emptyList(),
    val liveRadiosTotalCount: Int = 0,
)
