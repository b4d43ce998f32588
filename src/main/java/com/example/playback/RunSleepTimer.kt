/*
 * Counts down a sleep timer, publishing the remaining seconds into the controller's state each
 * second, then clears that field and pauses playback.
 */
package com.example.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * The countdown body. Ticks once per second; when it reaches zero it clears
 * the timer and pauses playback.
 */
internal suspend fun CoroutineScope.runSleepTimer(minutes: Int, controller: PlaybackController) {
    // Two minutes gives 120; the state shows 120 down to 1, never 0.
    var remaining = minutes * 60
    while (remaining > 0 && isActive) {
        controller._state.update { it.copy(sleepTimerRemainingSec = remaining) }
        delay(1_000)
        remaining--
    }
    controller._state.update { it.copy(sleepTimerRemainingSec = null) }
    controller.mediaController?.pause()
}
