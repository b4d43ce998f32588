/*
 * A cold flow of live radio id and playing flag; each collect starts its own upstream collection
 * and maps states one by one.
 */
package com.example.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LiveRadioNowPlayingFlow(
    private val upstream: Flow<PlaybackUiState>,
) : Flow<Pair<String?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean>>) {
        upstream.collect(LiveRadioNowPlayingCollector(collector))
    }
}
