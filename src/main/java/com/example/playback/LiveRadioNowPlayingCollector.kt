/*
 * Turns each playback state into a pair: the active live radio id, null when none, and the playing
 * flag.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class LiveRadioNowPlayingCollector(
    private val downstream: FlowCollector<Pair<String?, Boolean>>,
) : FlowCollector<PlaybackUiState> {
    override suspend fun emit(value: PlaybackUiState) {
        downstream.emit(value.activeLiveRadio?.id to value.isPlaying)
    }
}
