/*
 * Connects to an Up Music peer. With a non-empty queue it loads that queue on the peer; otherwise
 * it only fetches the peer's current state. A non-null snapshot makes the peer the active external
 * target, syncs the bridge and starts the remote sync loop; null reports failure through
 * onFeedback.
 */
package com.example.playback.cast

internal class ConnectToUpMusicPeerTask(
    private val rawPayload: ConnectLoadPayload?,
    private val coordinator: CastAndRouteCoordinator,
    private val device: OutputDeviceItem,
    private val onFeedback: (String) -> Unit
) {
    suspend operator fun invoke() {
        // A null payload or an empty queue means there is nothing to push, so the task only reads
        // the peer's state.
        val snapshot: ConnectRemoteStateSnapshot? = if (rawPayload != null && rawPayload.queue.isNotEmpty()) {
            val shareablePayload = rawPayload.copy(
                queue = rawPayload.queue.map { item ->
                    val shareableUrl = coordinator.resolveShareableStreamUrl(item)
                    // Items with no shareable URL keep their original stream URL.
                    if (shareableUrl != null) item.copy(streamUrl = shareableUrl) else item
                }
            )
            coordinator.connectManager.loadPlaybackOnPeer(device, shareablePayload)
        } else {
            coordinator.connectManager.fetchPeerState(device)
        }
        // This is cleared on both success and failure, before the result is applied.
        coordinator._isConnectingExternal.value = false
        if (snapshot != null) {
            // Another active session is ended first, so its device does not keep playing unmanaged.
            val previous = coordinator._externalTarget.value
            if (previous != null && (previous as? CastAndRouteCoordinator.ActiveExternalTarget.ConnectPeer)?.device?.id != device.id) {
                coordinator.clearExternalTarget(resumeLocal = false)
            }
            coordinator._externalTarget.value = CastAndRouteCoordinator.ActiveExternalTarget.ConnectPeer(
                device = device.copy(isActive = true),
                lastSnapshot = snapshot
            )
            coordinator.transportBridge.onExternalRemoteStateSynced(snapshot)
            coordinator.startRemoteSyncLoop()
            onFeedback("Conectado a ${device.name}")
        } else {
            onFeedback("Não foi possível conectar ao Up Music em ${device.name}.")
        }
    }
}
