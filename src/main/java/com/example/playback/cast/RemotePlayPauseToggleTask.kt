/*
 * Toggles play or pause on the active DLNA target. The stored isPlaying flag is flipped and pushed
 * to the bridge only when the device accepts the command.
 */
package com.example.playback.cast

internal class RemotePlayPauseToggleTask(
    private val ext: CastAndRouteCoordinator.ActiveExternalTarget,
    private val coordinator: CastAndRouteCoordinator
) {
    suspend operator fun invoke() {
        // ext must be a Dlna target, because any other subtype makes this cast throw.
        val success = if ((ext as CastAndRouteCoordinator.ActiveExternalTarget.Dlna).isPlaying) {
            coordinator.dlnaCastManager.pause(ext.descriptor)
        } else {
            coordinator.dlnaCastManager.resume(ext.descriptor)
        }
        val current = coordinator.activeDlna(ext.descriptor)
        if (success && current != null) {
            val updatedExt = current.copy(
                isPlaying = !ext.isPlaying
            )
            coordinator._externalTarget.value = updatedExt
            coordinator.pushDlnaSnapshotToBridge(updatedExt)
        }
    }
}
