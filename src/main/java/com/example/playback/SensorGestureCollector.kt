/*
 * Turns sensor gesture events into playback commands, reading the engine's playback state once per
 * event. The engine's awaiting-flip-resume flag marks a pause made by flipping (the controller's
 * pausedByFlipGesture follows the pause and resume commands). A flip pause sets it, and every
 * other branch clears it, so only a pause made by flipping can be undone by flipping back. Each
 * gesture that is acted on emits a feedback message.
 */
package com.example.playback

import kotlinx.coroutines.flow.FlowCollector

internal class SensorGestureCollector(
    private val commands: FlowCollector<GestureCommand>,
    private val engine: GestureControlEngine
) : FlowCollector<SensorGestureEvent> {
    override suspend fun emit(event: SensorGestureEvent) {
        val isPlaying = engine.isPlaybackActive
        val hasTrack = engine.currentTrackId != null
        when (event) {
            SensorGestureEvent.SHAKE_SKIP -> {
                // Só pula se estiver tocando ou se estivermos no player, há faixa atual e não foi pausado por flip
                val isForeground = engine.isCurrentlyForeground()

                // Example: on the player screen with a track, paused by a flip, a shake does
                // nothing; the same state after a button pause skips, and any playing state always
                // skips.
                if (isPlaying || (isForeground && hasTrack && !engine.awaitingFlipResume)) {
                    engine.setAwaitingFlipResume(false)
                    commands.emit(GestureCommand("next"))
                    engine.gestureFeedback("Pulando para a próxima faixa")
                }
            }
            SensorGestureEvent.FLIP_PAUSE -> {
                // Gesto "virar o aparelho": só pausa se estiver tocando.
                if (isPlaying) {
                    // Estava tocando: marca como pausado por flip e aguarda retorno à posição vertical.
                    engine.setAwaitingFlipResume(true)
                    commands.emit(GestureCommand("pause"))
                    engine.gestureFeedback("Pausado ao virar o aparelho")
                }
            }
            SensorGestureEvent.FLIP_RESUME -> {
                // Gesto "virar de volta": dispara ao detectar retorno ao vertical.
                // Toca SOMENTE se o usuário explicitamente virou o aparelho anteriormente
                // (awaitingFlipResume=true). Reproduções iniciadas por outros meios (botão,
                // fila automática, etc.) NÃO são afetadas.
                if (engine.awaitingFlipResume && !isPlaying && hasTrack) {
                    engine.setAwaitingFlipResume(false)
                    commands.emit(GestureCommand("resume"))
                    engine.gestureFeedback("Reprodução retomada")
                } else {
                    // A flip-back that does not resume still drops the pending flip state.
                    engine.setAwaitingFlipResume(false)
                }
            }
        }
    }
}
