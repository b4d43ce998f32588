/*
 * Immutable snapshot of the playback output state, with defaults describing local playback on the
 * phone speaker and no remote session. Two derived flags are computed from the stored fields
 * rather than stored themselves, so a copy() call keeps them consistent.
 */
package com.example.playback.cast

data class CastPlaybackUiState(
    val activeOutputName: String = "Este celular",
    val activeOutputSubtitle: String = "Alto-falante interno",
    val activeOutputKind: OutputTransportKind = OutputTransportKind.PHONE_SPEAKER,
    val activeDeviceId: String = LOCAL_PHONE_ID,
    val isRemoteSession: Boolean = false,
    val isConnecting: Boolean = false,
    val isScanning: Boolean = false,
    val receiverModeEnabled: Boolean = false,
    val receiverPort: Int = 0,
    val localDeviceLabel: String = "Up Music",
    val connectedControllerLabel: String? = null,
    val volume: Float = 0.75f,
    val canAdjustVolume: Boolean = true,
    val localOutputs: List<OutputDeviceItem> = emptyList(),
    val wifiCastDevices: List<OutputDeviceItem> = emptyList(),
    val upMusicConnectDevices: List<OutputDeviceItem> = emptyList()
) {
    /**
     * True only for local playback through any output other than the phone speaker; a remote
     * session always gives false.
     */
    val isBluetoothOrExternalLocal: Boolean
        get() = !isRemoteSession && activeOutputKind != OutputTransportKind.PHONE_SPEAKER

    /**
     * True for a remote session or for any non-speaker local output.
     */
    val isConnectedExternally: Boolean
        get() = isRemoteSession || isBluetoothOrExternalLocal

    companion object {
        /**
         * Default activeDeviceId.
         */
        const val LOCAL_PHONE_ID = "local:phone_speaker"
    }
}
