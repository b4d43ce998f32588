/*
 * Draws one shelf tile: artwork, a one-line title and a one-line subtitle, 146 dp wide with 14 dp
 * rounded corners. The holder is built once with the item list, the playback state and a click
 * callback, and invoke is then called per index. A tile is highlighted only when its item's id
 * matches the active id for its own kind and playback is running.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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

import com.example.data.panel.PanelHomeItemKind
import com.example.ui.components.TrackArtwork
import com.example.ui.components.formatDisplayTitle
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite
import com.example.ui.theme.SkyGlow
import com.example.ui.viewmodel.HomeShelfItemUiModel

/**
 * Each active id is compared only against items of the matching kind, so a radio that shares a
 * track's id is not highlighted.
 */
internal class ShelfItemContent(
    private val items: List<HomeShelfItemUiModel>,
    private val currentTrackId: String?,
    private val isPlaying: Boolean,
    private val activeRadioId: String?,
    private val activeLiveRadioId: String?,
    private val onItemClick: (HomeShelfItemUiModel) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        val title = item.title
        // Selection needs both a matching id and isPlaying. A paused current track gives false,
        // and a missing payload for the item's kind also gives false through the elvis fallback.
        // Any other kind is never selected.
        val isSelected = when (item.kind) {
            PanelHomeItemKind.TRACK -> item.trackEntity?.let { it.id == currentTrackId && isPlaying } ?: false
            PanelHomeItemKind.RADIO -> item.radioItem?.let { it.id == activeRadioId && isPlaying } ?: false
            PanelHomeItemKind.LIVE_RADIO -> item.liveRadioItem?.let { it.id == activeLiveRadioId && isPlaying } ?: false
            else -> false
        }
        // Cached on title and kind, so formatting reruns only when either changes; only tracks are
        // reformatted, and other kinds show the raw title.
        val displayTitle = remember(title, item.kind) {
            if (item.kind == PanelHomeItemKind.TRACK) formatDisplayTitle(item.title) else item.title
        }
        // The clip comes before clickable, so the press indication is clipped to the rounded
        // corners.
        Column(
            modifier = Modifier
                .width(146.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable(onClick = ShelfItemClickAction(onItemClick, item))
        ) {
            // Artwork uses the same size and corner radius as the column; the fallback shows the
            // formatted title, while contentDescription keeps the unformatted one.
            TrackArtwork(
                artworkPath = item.coverUrl,
                title = displayTitle,
                size = 146.dp,
                shape = RoundedCornerShape(14.dp),
                isPlaying = isSelected,
                contentDescription = item.title
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The title turns SkyGlow when selected and is IceWhite otherwise; long titles are cut
            // to one line with an ellipsis.
            Text(
                text = displayTitle,
                color = if (isSelected) SkyGlow else IceWhite,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle uses CoolMist whether or not the tile is selected.
            Text(
                text = item.subtitle,
                color = CoolMist,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
