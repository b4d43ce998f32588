/*
 * Records a play of one track in the repository and in cloud history, then calls the controller's
 * optional onTrackPlayed callback.
 */
package com.example.playback

import com.example.data.local.TrackEntity

internal class TrackPlayedRecorder(
    private val controller: PlaybackController,
    private val trackId: String,
    private val track: TrackEntity?
) {
    suspend fun run() {
        controller.repository.recordPlay(trackId)
        // Title and artist are sent as null when the track entity is absent.
        controller.repository.recordCloudHistory(
            "track",
            trackId,
            track?.title,
            track?.artist
        )

        controller.onTrackPlayed?.invoke(trackId)
    }
}
