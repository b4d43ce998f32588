/*
 * Collects unified cast playback UI states and writes each emitted value straight into the
 * coordinator's state.
 */
package com.example.playback.cast

import kotlinx.coroutines.flow.FlowCollector

internal class UnifiedStateCollector(private val coordinator: CastAndRouteCoordinator) : FlowCollector<CastPlaybackUiState> {
    override suspend fun emit(value: CastPlaybackUiState) {
        coordinator._state.value = value
    }
}
