/*
 * Renders one track tile for a lazy list index: artwork on top, then the title and artist, all
 * inside a single clickable column. The entity at the index drives everything shown; its title is
 * formatted once per title value and reused for the artwork label, the artwork seed and the text.
 * A tap plays the entity with the stats' recently played list as the queue.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.local.TrackEntity
import com.example.ui.components.TrackArtwork
import com.example.ui.components.formatDisplayTitle
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite
import com.example.ui.theme.SkyGlow
import com.example.ui.viewmodel.ListenerStatsUiState

internal class ListenerStatsTrackItem(
    private val items: List<TrackEntity>,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val stats: ListenerStatsUiState,
    private val currentTrackId: String?,
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws for an index outside the list.
        val entity = items[index]
        // Rebuilt only when the callback, entity or stats change, so recompositions with the same
        // inputs reuse the same click action.
        val onClick = remember(onPlayTrack, entity, stats) { PlayRecentTrackAction(onPlayTrack, entity, stats) }
        // The playing flag is true only for the entity whose id equals currentTrackId while
        // isPlaying is set; a null currentTrackId marks no tile.
        RecentTrackCard(
            track = entity,
            isCurrent = currentTrackId == entity.id,
            isPlaying = currentTrackId == entity.id && isPlaying,
            onClick = onClick,
        )
    }
}

/**
 * The 124 dp tile of one recently played track, shared by the home carousel and the stats
 * carousel. The current track's title turns SkyGlow.
 */
@Composable
fun RecentTrackCard(
    track: TrackEntity,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    val entity = track
    val displayTitle = remember(entity.title) { formatDisplayTitle(entity.title) }
    // Clipping before clickable keeps the touch ripple inside the 14 dp rounded corners,
    // matching the artwork shape.
    Column(
        modifier = Modifier
            .width(124.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TrackArtwork(
            entity.artworkPath,
            displayTitle,
            124.dp,
            shape = RoundedCornerShape(14.dp),
            isPlaying = isPlaying,
            // Falls back to the title when the track has no album.
            seed = if (entity.album.isBlank()) displayTitle else entity.album,
        )
        // Title and artist each stay on one line and end in an ellipsis when wider than the
        // 124 dp column.
        Text(
            text = displayTitle,
            color = if (isCurrent) SkyGlow else IceWhite,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        // The artist line uses the smaller label style and the CoolMist colour, below the
        // semibold title.
        Text(
            text = entity.artist,
            color = CoolMist,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
