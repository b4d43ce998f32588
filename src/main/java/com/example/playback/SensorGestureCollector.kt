/*
 * Turns sensor gesture events into playback actions, reading the controller's UI state once per
 * event. The controller's pausedByFlipGesture flag and the engine's awaiting-flip-resume flag are
 * kept in step. A flip pause sets both, and every other branch clears both, so only a pause made
 * by flipping can be undone by flipping back. Each gesture that is acted on emits a feedback
 * message.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SensorGestureCollector(
    private val controller: PlaybackController,
    private val engine: GestureControlEngine
) : FlowCollector<SensorGestureEvent> {
    override suspend fun emit(event: SensorGestureEvent) {
        val currentUiState = controller._state.value
        when (event) {
            SensorGestureEvent.SHAKE_SKIP -> {
                // Só pula se estiver tocando ou se estivermos no player, há faixa atual e não foi pausado por flip
                val isForeground = engine.isCurrentlyForeground()
                val isPlaying = currentUiState.isPlaying
                val hasTrack = currentUiState.currentTrack != null

                // Example: on the player screen with a track, paused by a flip, a shake does
                // nothing; the same state after a button pause skips, and any playing state always
                // skips.
                if (isPlaying || (isForeground && hasTrack && !controller.pausedByFlipGesture)) {
                    controller.pausedByFlipGesture = false
                    engine.setAwaitingFlipResume(false)
                    controller.skipToNext()
                    controller._gestureFeedback.tryEmit("Pulando para a próxima faixa")
                }
            }
            SensorGestureEvent.FLIP_PAUSE -> {
                // Gesto "virar o aparelho": só pausa se estiver tocando.
                if (currentUiState.isPlaying) {
                    // Estava tocando: marca como pausado por flip e aguarda retorno à posição vertical.
                    controller.pausedByFlipGesture = true
                    engine.setAwaitingFlipResume(true)
                    controller.pauseInternal(true)
                    controller._gestureFeedback.tryEmit("Pausado ao virar o aparelho")
                }
            }
            SensorGestureEvent.FLIP_RESUME -> {
                // Gesto "virar de volta": dispara ao detectar retorno ao vertical.
                // Toca SOMENTE se o usuário explicitamente virou o aparelho anteriormente
                // (pausedByFlipGesture=true). Reproduções iniciadas por outros meios (botão,
                // fila automática, etc.) NÃO são afetadas.
                if (controller.pausedByFlipGesture && !currentUiState.isPlaying && currentUiState.currentTrack != null) {
                    controller.pausedByFlipGesture = false
                    engine.setAwaitingFlipResume(false)
                    // Toggling resumes here because the condition has already checked that nothing
                    // is playing.
                    controller.togglePlayPause()
                    controller._gestureFeedback.tryEmit("Reprodução retomada")
                } else {
                    // A flip-back that does not resume still drops the pending flip state.
                    controller.pausedByFlipGesture = false
                    engine.setAwaitingFlipResume(false)
                }
            }
        }
    }
}
