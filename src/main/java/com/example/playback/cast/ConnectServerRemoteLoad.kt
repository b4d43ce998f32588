/*
 * Hands a remote load payload to the transport bridge so playback continues locally.
 */
package com.example.playback.cast

internal class ConnectServerRemoteLoad(
    private val coordinator: CastAndRouteCoordinator,
    private val payload: ConnectLoadPayload
) {
    fun run() {
        coordinator.transportBridge.loadRemotePlaybackIntoLocal(payload)
    }
}
