/*
 * Lists the kinds of likeable targets with their wire strings, and parses loosely formatted wire
 * input back into them.
 */
package com.example.data.panel

enum class CloudLikeTargetType(val wireValue: String) {
    TRACK("track"),
    LIVE_RADIO("live_radio"),
    RADIO("radio"),
    ARTIST("artist"),
    PLAYLIST("playlist"),
    CATALOG("catalog");

    companion object {
        fun fromWire(raw: String?): CloudLikeTargetType? {
            // For example, " Live-Radios " becomes "live_radios" and maps to LIVE_RADIO. Null or
            // unrecognized input gives null.
            val normalized = raw?.trim()?.lowercase()?.replace('-', '_') ?: return null
            return entries.firstOrNull { it.wireValue == normalized } ?: when (normalized) {
                "tracks" -> TRACK
                "live_radios", "liveradio", "liveradios" -> LIVE_RADIO
                "radios" -> RADIO
                "artists" -> ARTIST
                "playlists" -> PLAYLIST
                "catalogs", "album", "albums" -> CATALOG
                else -> null
            }
        }
    }
}
