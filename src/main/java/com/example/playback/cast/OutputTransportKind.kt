/*
 * Lists every transport kind an output entry can have, local or remote.
 */
package com.example.playback.cast

enum class OutputTransportKind {
    PHONE_SPEAKER,
    BLUETOOTH_SPEAKER,
    BLUETOOTH_HEADPHONES,
    CAR_AUDIO,
    WIRED_AUDIO,
    USB_AUDIO,
    GOOGLE_CAST,
    DLNA_RENDERER,
    UPMUSIC_CONNECT,
}
