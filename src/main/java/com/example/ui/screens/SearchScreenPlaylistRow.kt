/*
 * Renders each playlist search result in a lazy list as a clickable row with an icon, the playlist
 * name and a one-line description. The lazy list calls invoke with the item scope and the
 * position, and invoke reads items[index] and emits the row. Tapping the row runs onRecordHistory first,
 * then onOpenCollection with the PLAYLIST kind, the playlist id and its name.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.PlaylistWithTracks
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.frostBlueContainer
import com.example.ui.theme.luminousCyan

/**
 * This class always passes the PLAYLIST kind, the id as a string and the name, in that order.
 */
class SearchScreenPlaylistRow(
    val items: List<PlaylistWithTracks>,
    val onRecordHistory: () -> Unit,
    val onOpenCollection: (CollectionKind, String, String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val playlistTracks = items[index]
        val onClick = remember(onRecordHistory, onOpenCollection, playlistTracks) {
            {
                onRecordHistory()
                onOpenCollection(CollectionKind.PLAYLIST, playlistTracks.playlist.id.toString(), playlistTracks.playlist.name)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(frostBlueContainer)
                .clickable(onClick = onClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.QueueMusic,
                contentDescription = null,
                tint = luminousCyan
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    playlistTracks.playlist.name,
                    style = MaterialTheme.typography.titleSmall
                )
                val description = playlistTracks.playlist.description
                // A blank description, including one that is only whitespace, falls back
                // to the fixed label; longer text is cut to one ellipsized line.
                Text(
                    if (description.isBlank()) "Playlist" else description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
