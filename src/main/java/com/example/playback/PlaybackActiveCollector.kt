/*
 * Forwards each playing/not-playing value to the gesture engine and, once playback starts, clears
 * any pending flip-pause so a later flip-back cannot resume it.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackActiveCollector(
    private val engine: GestureControlEngine,
    private val controller: PlaybackController
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        engine.setPlaybackActive(value)
        // Limpa estado de flip pendente quando a música começa a tocar por qualquer razão
        if (value) {
            controller.pausedByFlipGesture = false
            engine.setAwaitingFlipResume(false)
        }
    }
}
