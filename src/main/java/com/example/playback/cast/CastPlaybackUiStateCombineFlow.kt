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
            val remoteDlnaDevices = values[3] as List<OutputDeviceItem>
            val remoteAirPlayDevice = values[4] as OutputDeviceItem?
            val remoteAirPlayConnecting = values[5] as Boolean
            val remoteAirPlayVolume = values[6] as Float
            val remoteConnectPeers = values[7] as List<OutputDeviceItem>
            val remoteConnectBusy = values[8] as Boolean
            val remoteDlnaDisc = values[9] as List<OutputDeviceItem>
            val dlnaDiscHydrating = values[10] as Boolean
            val cDisc = values[11] as Int
            val cAirPlayId = values[12] as String?
            val extTarget = values[13] as CastAndRouteCoordinator.ActiveExternalTarget?
            val extPaused = values[14] as Boolean

            // Marks an item connected only when the active target is a Dlna target whose device id
            // equals the item id. For example, ids "a" and "a" with extPaused false give
            // isConnected true and isPlaying false.
            fun matchDlna(item: OutputDeviceItem): OutputDeviceItem {
                val matches = (extTarget as? CastAndRouteCoordinator.ActiveExternalTarget.Dlna)?.device?.id == item.id
                return item.copy(isConnected = matches, isPlaying = matches && extPaused)
            }
            // Same rule as matchDlna, but it matches a ConnectPeer target instead.
            fun matchPeer(item: OutputDeviceItem): OutputDeviceItem {
                val matches = (extTarget as? CastAndRouteCoordinator.ActiveExternalTarget.ConnectPeer)?.device?.id == item.id
                return item.copy(isConnected = matches, isPlaying = matches && extPaused)
            }

            // Local outputs are shown as disconnected while any external output is in use
            val effectiveLocal = if (remoteAirPlayDevice != null || extTarget != null) localDevice.map { it.copy(isConnected = false) } else localDevice
            // Items are re-marked on every emission, so any isConnected or isPlaying flags carried
            // by the source items are always overwritten.
            val effectiveDlna = remoteConnectPeers.map(::matchDlna)
            val effectivePeers = remoteDlnaDisc.map(::matchPeer)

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
                outputTitle = title,
                outputSubtitle = subtitle,
                outputTransportKind = transportKind,
                outputDeviceId = outputDeviceId,
                isExternalControlActive = isExternalControlActive,
                isExternalPushContinuationActive = remoteAirPlayConnecting || extPaused,
                preferDiscoveredDeviceNames = remoteConnectBusy,
                continuationTargetRefreshing = dlnaDiscHydrating,
                discoveredDeviceCount = cDisc,
                localDeviceLabel = coordinator.connectManager.localDeviceLabel,
                activeAirPlayRouteId = cAirPlayId,
                trackedPushedExtVolume = extVolume,
                trackedPushedExtVolumeKnown = extVolumeKnown,
                discoveredAirPlayDevices = effectiveLocal,
                discoveredDlnaDevices = remoteDlnaDevices + effectiveDlna,
                discoveredConnectInputs = effectivePeers
            )
        }.collect(collector)
    }
}
