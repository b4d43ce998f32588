/*
 * Binds one track and the stats state into a no-argument callback that starts playback of that
 * track.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.ListenerStatsUiState

internal class PlayMostPlayedTrackAction(
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val track: TrackEntity,
    private val stats: ListenerStatsUiState
): () -> Unit {
    /**
     * Passes the whole most-played list from the stats as the queue, along with the chosen track.
     */
    override fun invoke() {
        onPlayTrack(
            /* track = */ track,
            /* queue = */ stats.mostPlayedTracks,
        )
    }
}
