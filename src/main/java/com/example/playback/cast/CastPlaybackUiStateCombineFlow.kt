/*
 * Merges fifteen source flows, read by position, into one CastPlaybackUiState per emission. Each
 * collect starts a fresh combine over the array. Whenever any source emits, the latest values are
 * cast, device lists are re-marked against the active external target, and a seven-field tuple
 * chosen by target priority supplies the output title, kind, id and volume fields.
 */
package com.example.playback.cast

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Combines the fifteen source flows into a single [CastPlaybackUiState].
 */
internal class CastPlaybackUiStateCombineFlow(
    private val flows: Array<Flow<Any?>>,
    private val coordinator: CastAndRouteCoordinator
) : Flow<CastPlaybackUiState> {
    /**
     * List casts cannot be checked at run time, so a source of the wrong element type fails only
     * when an element is used, not at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<CastPlaybackUiState>) {
        // combine emits nothing until every flow has emitted at least once. The array must hold at
        // least fifteen flows in the order indexed below, or the index lookup throws.
        kotlinx.coroutines.flow.combine(*flows) { values ->
            val localDevice = values[0] as List<OutputDeviceItem>
            val localInitialOption = values[1] as OutputDeviceItem
            val localInitialVolume = values[2] as Float
            val castDevices = values[3] as List<OutputDeviceItem>
            val remoteAirPlayDevice = values[4] as OutputDeviceItem?
            val remoteAirPlayConnecting = values[5] as Boolean
            val remoteAirPlayVolume = values[6] as Float
            val dlnaDevices = values[7] as List<OutputDeviceItem>
            val dlnaScanning = values[8] as Boolean
            val connectPeers = values[9] as List<OutputDeviceItem>
            val receiverModeEnabled = values[10] as Boolean
            val receiverPort = values[11] as Int
            val controllerLabel = values[12] as String?
            val extTarget = values[13] as CastAndRouteCoordinator.ActiveExternalTarget?
            val extConnecting = values[14] as Boolean

            // Marks an item connected only when the active target is a Dlna target whose device id
            // equals the item id. For example, ids "a" and "a" with extConnecting false give
            // isActive true and isConnecting false.
            fun matchDlna(item: OutputDeviceItem): OutputDeviceItem {
                val matches = (extTarget as? CastAndRouteCoordinator.ActiveExternalTarget.Dlna)?.device?.id == item.id
                return item.copy(isActive = matches, isConnecting = matches && extConnecting)
            }
            // Same rule as matchDlna, but it matches a ConnectPeer target instead.
            fun matchPeer(item: OutputDeviceItem): OutputDeviceItem {
                val matches = (extTarget as? CastAndRouteCoordinator.ActiveExternalTarget.ConnectPeer)?.device?.id == item.id
                return item.copy(isActive = matches, isConnecting = matches && extConnecting)
            }

            // Local outputs are shown as disconnected while any external output is in use
            val effectiveLocal = if (remoteAirPlayDevice != null || extTarget != null) localDevice.map { it.copy(isActive = false) } else localDevice
            // Items are re-marked on every emission, so any isActive or isConnecting flags carried
            // by the source items are always overwritten.
            val effectiveDlna = dlnaDevices.map(::matchDlna)
            val effectivePeers = connectPeers.map(::matchPeer)

            // Branch order sets priority. A non-null remote AirPlay device wins even when
            // extTarget is also set, then a Dlna target, then a ConnectPeer target. Otherwise the
            // local initial option is used with external control off.
            val tuple = when {
                remoteAirPlayDevice != null -> CastAndRouteCoordinator.Tuple7(
                    remoteAirPlayDevice.name,
                    remoteAirPlayDevice.subtitle,
                    OutputTransportKind.GOOGLE_CAST,
                    remoteAirPlayDevice.id,
                    true,
                    remoteAirPlayVolume,
                    true
                )
                // Volume counts as known only when the descriptor has a rendering control URL.
                extTarget is CastAndRouteCoordinator.ActiveExternalTarget.Dlna -> CastAndRouteCoordinator.Tuple7(
                    extTarget.device.name,
                    extTarget.device.subtitle,
                    OutputTransportKind.DLNA_RENDERER,
                    extTarget.device.id,
                    true,
                    extTarget.volume,
                    extTarget.descriptor.renderingControlUrl != null
                )
                // Volume falls back to localInitialVolume when there is no last snapshot or its
                // volume is null.
                extTarget is CastAndRouteCoordinator.ActiveExternalTarget.ConnectPeer -> CastAndRouteCoordinator.Tuple7(
                    extTarget.device.name,
                    extTarget.device.subtitle,
                    OutputTransportKind.UPMUSIC_CONNECT,
                    extTarget.device.id,
                    true,
                    extTarget.lastSnapshot?.volume ?: localInitialVolume,
                    true
                )
                else -> CastAndRouteCoordinator.Tuple7(
                    localInitialOption.name,
                    localInitialOption.subtitle,
                    localInitialOption.kind,
                    localInitialOption.id,
                    false,
                    localInitialVolume,
                    true
                )
            }

            // Destructuring follows Tuple7's component order, so the argument order in every
            // branch above must match these names.
            val (title, subtitle, transportKind, outputDeviceId, isExternalControlActive, extVolume, extVolumeKnown) = tuple
            // localDeviceLabel is read from the coordinator at each emission rather than from a
            // flow, so a change to it shows only after some source emits again.
            CastPlaybackUiState(
                activeOutputName = title,
                activeOutputSubtitle = subtitle,
                activeOutputKind = transportKind,
                activeDeviceId = outputDeviceId,
                isRemoteSession = isExternalControlActive,
                isConnecting = remoteAirPlayConnecting || extConnecting,
                isScanning = dlnaScanning,
                receiverModeEnabled = receiverModeEnabled,
                receiverPort = receiverPort,
                localDeviceLabel = coordinator.connectManager.localDeviceLabel,
                connectedControllerLabel = controllerLabel,
                volume = extVolume,
                canAdjustVolume = extVolumeKnown,
                localOutputs = effectiveLocal,
                wifiCastDevices = castDevices + effectiveDlna,
                upMusicConnectDevices = effectivePeers
            )
        }.collect(collector)
    }
}
