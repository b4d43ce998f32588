/*
 * Records a play of the queue's starting track by calling recordPlay, then recordCloudHistory,
 * then the optional onTrackPlayed callback.
 */
package com.example.playback

import com.example.data.local.TrackEntity

internal class PlayQueueTrackPlayer(
    private val windowedTracks: List<TrackEntity>,
    private val windowedIndex: Int,
    private val controller: PlaybackController,
) {
    suspend fun play() {
        // An out-of-range windowedIndex throws here, before anything is recorded.
        val startTrack = windowedTracks[windowedIndex]
        controller.repository.recordPlay(startTrack.id)
        controller.repository.recordCloudHistory(
            mediaType = "track",
            mediaId = startTrack.id,
            title = startTrack.title,
            artist = startTrack.artist,
        )
        // Skipped when no callback is set.
        controller.onTrackPlayed?.invoke(startTrack.id)
    }
}
