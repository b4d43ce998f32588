/*
 * Holds the UI state of a live radio station, including its stream URLs and reconnect flags. Its
 * display strings are getters, so each read recomputes them from the current trimmed fields.
 */
package com.example.playback

data class ActiveLiveRadioUiState(
    val id: String,
    val name: String,
    val genre: String = "",
    val city: String = "",
    val state: String = "",
    val frequency: String = "",
    val description: String = "",
    val coverUrl: String? = null,
    val streamUrl: String,
    val proxyStreamUrl: String? = null,
    val hlsStreamUrl: String? = null,
    val backupStreamUrl: String? = null,
    val isLive: Boolean = true,
    val isUsingFallbackProxy: Boolean = false,
    val isReconnecting: Boolean = false,
    val nowPlayingTitle: String = "",
    val nowPlayingArtist: String = "",
    val nowPlayingRawTitle: String = "",
    val nowPlayingCoverUrl: String? = null
) {
    /**
     * A blank city or state is dropped, so one value alone gets no comma, and both blank give an
     * empty label.
     */
    val locationLabel: String
        get() = listOf(city.trim(), state.trim())
            .filter(String::isNotBlank)
            .joinToString(", ")

    val metadataSubtitle: String
        get() {
            // Genre is included only when frequency or location is blank. For example, "98.5",
            // "Recife, PE" and "Rock" give "98.5 • Recife, PE".
            val segments = listOf(
                frequency.trim(),
                locationLabel,
                genre.trim().takeIf { frequency.isBlank() || locationLabel.isBlank() } ?: ""
            ).filter(String::isNotBlank).distinct()

            // With no segments, it falls back to the description, then to the fixed live-broadcast
            // text.
            return segments.joinToString(" • ").ifBlank {
                description.trim().ifBlank { "Transmissão ao vivo" }
            }
        }

    val nowPlayingDisplay: String
        get() {
            val artist = nowPlayingArtist.trim()
            val title = nowPlayingTitle.trim()
            // The order is "artist — title", then title alone, then artist alone, then the trimmed
            // raw title, then empty.
            return when {
                artist.isNotBlank() && title.isNotBlank() -> "$artist — $title"
                title.isNotBlank() -> title
                artist.isNotBlank() -> artist
                nowPlayingRawTitle.trim().isNotBlank() -> nowPlayingRawTitle.trim()
                else -> ""
            }
        }
}
