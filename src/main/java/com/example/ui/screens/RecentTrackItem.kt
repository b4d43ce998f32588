/*
 * Renders one recent track, chosen by index, as a card. It works out whether that track is playing
 * and passes the card a play callback that is remembered for that track and state.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.HomeUiState

@Composable
internal fun RecentTrackItem(
    index: Int,
    items: List<TrackEntity>,
    currentTrackId: String?,
    isPlaying: Boolean,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    homeState: HomeUiState
) {
    val track = items[index]
    val isCurrent = currentTrackId == track.id
    // The track shows as playing only when it is current and playback is on, so a paused current
    // track does not.
    val isCurrentlyPlaying = isCurrent && isPlaying
    val onPlay = remember(onPlayTrack, track, homeState) {
        RecentTrackPlayAction(onPlayTrack, track, homeState)
    }

    RecentTrackCard(
        track = track,
        isCurrent = isCurrent,
        isPlaying = isCurrentlyPlaying,
        onClick = onPlay
    )
}
