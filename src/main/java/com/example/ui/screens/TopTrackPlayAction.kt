/*
 * Binds a track and the home state; when invoked, it requests playback with the state's top tracks
 * as the accompanying list, read at that moment.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.HomeUiState

internal class TopTrackPlayAction(
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val track: TrackEntity,
    private val homeState: HomeUiState
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, homeState.topTracks)
    }
}
