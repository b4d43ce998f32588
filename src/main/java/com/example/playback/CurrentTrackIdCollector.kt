/*
 * Maps each playback state to its current track id, or null, and forwards it downstream.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentTrackIdCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<PlaybackUiState> {
    override suspend fun emit(value: PlaybackUiState) {
        downstream.emit(value.currentTrack?.id)
    }
}
