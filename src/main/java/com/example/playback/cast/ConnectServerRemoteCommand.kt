/*
 * Routes one remote command either to the local music volume or to the local transport bridge.
 */
package com.example.playback.cast

internal class ConnectServerRemoteCommand(
    private val action: String,
    private val volume: Float?,
    private val coordinator: CastAndRouteCoordinator,
    private val positionMs: Long?
) {
    fun run() {
        // A volume action with a null volume goes to the transport bridge instead.
        if (action == "volume" && volume != null) {
            coordinator.localRouteMonitor.setMusicVolumeFraction(volume)
        } else {
            coordinator.transportBridge.executeLocalTransportCommand(action, positionMs)
        }
    }
}
