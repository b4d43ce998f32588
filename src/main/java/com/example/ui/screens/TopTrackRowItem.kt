/*
 * Builds the content lambda for a ranked list of top tracks. Each index becomes a rank row that is
 * marked current when its id matches currentTrackId.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.HomeUiState

internal fun TopTrackRowItem(
    items: List<TrackEntity>,
    currentTrackId: String?,
    isPlaying: Boolean,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    homeState: HomeUiState,
) : @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val track = items[index]
        TopTrackRankRow(
            rank = index + 1,
            track = track,
            isCurrent = currentTrackId == track.id,
            isPlaying = isPlaying,
            onPlay = remember(onPlayTrack, track, homeState) {
                TopTrackPlayAction(onPlayTrack, track, homeState)
            },
            modifier = Modifier.padding(horizontal = 20.dp),
        )
    }
}
