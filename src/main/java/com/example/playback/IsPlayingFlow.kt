/*
 * Exposes only the isPlaying flag of a UI-state flow, collecting the source anew for every
 * collector.
 */
package com.example.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsPlayingFlow(private val source: Flow<PlaybackUiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsPlayingCollector(collector))
    }
}
