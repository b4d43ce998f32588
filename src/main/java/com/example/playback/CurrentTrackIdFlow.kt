/*
 * Turns a playback state flow into a cold flow of current track ids by wrapping each downstream
 * collector in CurrentTrackIdCollector.
 */
package com.example.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentTrackIdFlow(
    private val upstream: Flow<PlaybackUiState>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CurrentTrackIdCollector(collector))
    }
}
