/*
 * Holds the preformatted labels, top artist, genre and ranked tracks shown on a shareable
 * listening recap card.
 */
package com.example.share

data class RecapCardPayload(
    val listenerName: String,
    val listeningTimeLabel: String,
    val totalPlaysLabel: String,
    val streakLabel: String,
    val topArtistName: String?,
    val topArtistPlays: Int,
    val topArtistArtworkPath: String?,
    val topGenre: String?,
    val topTracks: List<RecapTrackEntry>,
)
