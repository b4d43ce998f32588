/*
 * Renders one queue row as artwork, a title-and-artist column and an optional duration, and
 * highlights the row whose index equals the current index. The caller owns all the state. It
 * passes in the current index and the playing flag, and it receives taps through the callback, so
 * the row never changes playback itself. Because the function extends LazyItemScope, it can only
 * be called from inside a lazy list item.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.local.TrackEntity
import com.example.ui.theme.coolMist
import com.example.ui.theme.frostBlueContainer
import com.example.ui.theme.iceWhite
import com.example.ui.theme.skyGlow

/**
 * Track row for the queue list used by the Now Playing sheet.
 * Tapping a row invokes [onSelectIndex] with the row's index.
 */
@Composable
fun LazyItemScope.NowPlayingQueueItem(
    index: Int,
    track: TrackEntity,
    currentIndex: Int,
    isPlaying: Boolean,
    onSelectIndex: (Int) -> Unit
) {
    // Highlighting compares positions, not track identity, so a track queued twice is highlighted
    // only at the current position.
    val isCurrent = index == currentIndex
    // The clip comes before the background and the clickable, so the tint and the ripple both stay
    // inside the rounded corners. The padding comes last, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isCurrent) frostBlueContainer.copy(alpha = 0.7f) else Color.Transparent
            )
            .clickable(onClick = QueueItemClickAction(onSelectIndex, index))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The artwork gets a true playing flag only when this row is current and playback is
        // active. A paused current row is tinted but passes false. The content description falls
        // back to the title when the album is blank.
        TrackArtwork(
            artworkPath = track.artworkPath,
            title = formatDisplayTitle(track.title),
            size = 44.dp,
            isPlaying = isCurrent && isPlaying,
            contentDescription = track.album.ifBlank { track.title }
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width remains after the artwork, the spacer
        // and the duration. Long titles are therefore ellipsized instead of pushing the duration
        // out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = formatDisplayTitle(track.title),
                style = MaterialTheme.typography.titleSmall,
                color = if (isCurrent) skyGlow else iceWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = track.artist,
                style = MaterialTheme.typography.bodySmall,
                color = coolMist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A duration of zero or less hides the label entirely, so no formatted zero is shown.
        if (track.durationMs > 0L) {
            Text(
                text = formatDurationMs(track.durationMs),
                style = MaterialTheme.typography.labelSmall,
                color = coolMist
            )
        }
    }
}
