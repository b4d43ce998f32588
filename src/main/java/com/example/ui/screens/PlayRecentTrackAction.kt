/*
 * Binds one track and the stats state into a no-argument callback that plays it.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.ListenerStatsUiState

internal class PlayRecentTrackAction(
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val track: TrackEntity,
    private val stats: ListenerStatsUiState
): () -> Unit {
    /**
     * Uses the recently played list from the stats as the queue, not the most-played one.
     */
    override fun invoke() {
        onPlayTrack(
            /* track = */ track,
            /* queue = */ stats.recentlyPlayed,
        )
    }
}
