/*
 * Describes one audio output entry in the menu as immutable data: the kind picks the transport,
 * and each transport has its own optional identifier fields (audio device id, Cast route, DLNA
 * URLs, Connect host and port), all null by default.
 */
package com.example.playback.cast

/** Une sortie audio du menu (locale, Bluetooth, Cast, DLNA, ou pair Connect). */
data class OutputDeviceItem(
    val id: String,
    val name: String,
    val subtitle: String,
    val kind: OutputTransportKind,
    val isActive: Boolean = false,
    val isConnecting: Boolean = false,
    val supportsVolume: Boolean = true,
    val audioDeviceId: Int? = null,
    val castRouteId: String? = null,
    val dlnaControlUrl: String? = null,
    val dlnaRenderingControlUrl: String? = null,
    /** Pair UpMusic Connect : hôte et port. */
    val connectHost: String? = null,
    val connectPort: Int? = null,
) {
    /**
     * True only for Cast, DLNA and Connect kinds, which play on another device; every local,
     * Bluetooth, car, wired or USB kind yields false.
     */
    val isRemoteCastOrPeer: Boolean
        get() = kind == OutputTransportKind.GOOGLE_CAST ||
            kind == OutputTransportKind.DLNA_RENDERER ||
            kind == OutputTransportKind.UPMUSIC_CONNECT
}
