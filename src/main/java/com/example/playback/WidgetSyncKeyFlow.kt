/*
 * Wraps a playback state flow as a cold flow of widget sync keys; each collect runs the upstream
 * through a new WidgetSyncKeyCollector.
 */
package com.example.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WidgetSyncKeyFlow(
    private val upstream: Flow<PlaybackUiState>,
) : Flow<PlaybackController.WidgetSyncKey> {
    override suspend fun collect(collector: FlowCollector<PlaybackController.WidgetSyncKey>) {
        upstream.collect(WidgetSyncKeyCollector(collector))
    }
}
