/*
 * Renders one live radio station, chosen by index. The station counts as current when its id
 * matches activeLiveRadioId.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.panel.PanelLiveRadioItem

@Composable
fun LiveRadioItem(
    index: Int,
    items: List<PanelLiveRadioItem>,
    activeLiveRadioId: String?,
    isPlaying: Boolean,
    onPlayLiveRadio: (PanelLiveRadioItem) -> Unit
) {
    val station = items[index]
    val isCurrentlyPlaying = activeLiveRadioId == station.id
    // The card keeps the same callback object until the handler or the station changes.
    val onPlay = remember(onPlayLiveRadio, station) {
        LiveRadioPlayAction(onPlayLiveRadio, station)
    }
    // The card gets the active flag and the global playback state separately
    LiveRadioStationCard(station, isCurrentlyPlaying, isPlaying, onPlay)
}
