/*
 * Reports a radio start through the repository, local play before both cloud-history entries, and
 * only afterwards the controller's optional listener.
 */
package com.example.playback

import com.example.data.local.TrackEntity

/**
 * Records the play of the first track, adds the radio and that track to the
 * cloud history, then notifies [PlaybackController.onTrackPlayed].
 */
internal suspend fun PlaybackController.playRadioTracks(
    tracks: List<TrackEntity>,
    radioState: ActiveRadioUiState,
) {
    // The list must be non-empty; first() throws otherwise.
    val first = tracks.first()
    repository.recordPlay(first.id)
    repository.recordCloudHistory("radio", radioState.radioId, radioState.name, radioState.genre)
    repository.recordCloudHistory("track", first.id, first.title, first.artist)
    onTrackPlayed?.invoke(first.id)
}
