/*
 * Seeks the controller's media controller to a saved position and mirrors that position in the
 * progress state.
 */
package com.example.playback

import kotlinx.coroutines.flow.update

internal class RemoteSessionEndSeeker(
    private val controller: PlaybackController,
    private val lastPositionMs: Long?
) {
    fun run() {
        val mediaController = controller.mediaController
        if (mediaController == null || lastPositionMs == null) return
        // A zero position, a live stream or an empty queue skips the seek; for example, 42000 with
        // one item seeks to 42 s.
        if (lastPositionMs > 0L && !controller._state.value.isLiveStream && mediaController.mediaItemCount > 0) {
            runCatching { mediaController.seekTo(lastPositionMs!!) }
            // This runs even if the seek throws, because runCatching absorbs the failure.
            controller._progressState.update { old -> old.copy(positionMs = lastPositionMs) }
        }
    }
}
