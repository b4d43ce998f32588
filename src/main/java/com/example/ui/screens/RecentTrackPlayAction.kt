/*
 * Has the same shape as the top-track action, but when invoked it requests playback with the home
 * state's recently played list.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.HomeUiState

internal class RecentTrackPlayAction(
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val track: TrackEntity,
    private val homeState: HomeUiState
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, homeState.recentlyPlayed)
    }
}
