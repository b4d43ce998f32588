/*
 * Describes one DLNA renderer; the rendering control URL may be absent, but the transport control
 * URL is always set.
 */
package com.example.playback.cast

data class DlnaRendererDescriptor(
    val usn: String,
    val friendlyName: String,
    val manufacturer: String,
    val locationUrl: String,
    val avTransportControlUrl: String,
    val renderingControlUrl: String?,
)
