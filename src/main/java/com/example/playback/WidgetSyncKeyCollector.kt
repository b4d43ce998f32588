/*
 * Reduces each playback state to a WidgetSyncKey that holds only what the widget shows: track
 * details, favorite and playing flags, the radio name and live radio details.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class WidgetSyncKeyCollector(
    private val downstream: FlowCollector<PlaybackController.WidgetSyncKey>,
) : FlowCollector<PlaybackUiState> {
    override suspend fun emit(value: PlaybackUiState) {
        downstream.emit(
            PlaybackController.WidgetSyncKey(
                trackId = value.currentTrack?.id,
                title = value.currentTrack?.title,
                artist = value.currentTrack?.artist,
                artworkPath = value.currentTrack?.artworkPath,
                isFavorite = value.currentTrack?.isFavorite == true,
                isPlaying = value.isPlaying,
                radioName = value.activeRadio?.name,
                liveRadioId = value.activeLiveRadio?.id,
                liveRadioFreq = value.activeLiveRadio?.frequency,
                liveRadioPlaying = value.activeLiveRadio?.nowPlayingDisplay,
            )
        )
    }
}
