/*
 * Bundles what is needed to start playback in one step: media items with their track list, start
 * index and offset, plus optional radio session and available live stations.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem

data class ResolvedAutoPlayback(
    val mediaItems: List<MediaItem>,
    val startIndex: Int,
    val startPositionMs: Long,
    val tracks: List<TrackEntity>,
    val activeRadio: ActiveRadioUiState? = null,
    val activeLiveRadio: ActiveLiveRadioUiState? = null,
    val availableLiveStations: List<PanelLiveRadioItem> = emptyList(),
)
