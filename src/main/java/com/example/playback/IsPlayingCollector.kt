/*
 * Maps each incoming UI state to its isPlaying flag and passes it downstream.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class IsPlayingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<PlaybackUiState> {
    override suspend fun emit(value: PlaybackUiState) {
        downstream.emit(value.isPlaying)
    }
}
