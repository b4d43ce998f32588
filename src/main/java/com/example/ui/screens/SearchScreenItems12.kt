/*
 * Renders each playlist search result in a lazy list as a clickable row with an icon, the playlist
 * name and a one-line description. The lazy list calls invoke with the item scope, the position,
 * the composer and change flags. invoke reads items[index] and uses the flags to decide whether
 * the row can be skipped. Otherwise it emits the row inside a replace group. Tapping the row runs
 * onRecordHistory first, then onOpenCollection with "playlist", the playlist id and its name.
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.PlaylistWithTracks
import com.example.ui.theme.frostBlueContainer
import com.example.ui.theme.luminousCyan
import kotlin.jvm.internal.Lambda

/**
 * onOpenCollection takes three untyped arguments, and this class always passes a kind string, an
 * id and a name, in that order.
 */
class SearchScreenItems12(
    val items: List<PlaylistWithTracks>,
    val onRecordHistory: () -> Unit,
    val onOpenCollection: (Any?, Any?, Any?) -> Unit
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller left the scope bits unset, the composer compares scope with its last
        // value: 4 marks it changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Index is checked the same way in its own bit slot: 32 means changed, 16 unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs the masked bits to be exactly 146. For example, changed=128 with scope
        // and index both unchanged gives 128|2|16=146, so the row is skipped while the composer is
        // skipping. If the index changed, the result is 128|2|32=162, and 162 and 147 gives 130,
        // so the row recomposes.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must lie within items, or this lookup throws IndexOutOfBoundsException.
            val playlistTracks = items[index]
            // Every path that starts this group also closes it with endReplaceGroup below, before
            // the trace ends.
            composer.startReplaceGroup(-1955779344)
            sourceInformation(composer, "C*548@25454L343,542@25144L1587:SearchScreen.kt#2thlc2")
            val row: @Composable () -> Unit = {
                val onClick = remember(onRecordHistory, onOpenCollection, playlistTracks) {
                    {
                        onRecordHistory()
                        onOpenCollection("playlist", playlistTracks.playlist.id, playlistTracks.playlist.name)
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
            // A compiled composable lambda takes the composer and the change flags as arguments.
            @Suppress("UNCHECKED_CAST")
            val rowContent = row as (Composer, Int) -> Unit
            rowContent(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When nothing relevant changed, the row emitted last time is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
