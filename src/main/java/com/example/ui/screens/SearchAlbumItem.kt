/*
 * Renders one album search result as a rounded, clickable row in a lazy list, with an album icon,
 * the album name and the artist. Each instance serves as item content: the list passes its scope
 * and an index, and the index picks the entry from items. Clicks run a remembered AlbumClickAction
 * built from both callbacks and that entry.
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
import androidx.compose.material.icons.rounded.Album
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
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.luminousCyan
import com.example.ui.viewmodel.AlbumSummary

class SearchAlbumItem(
    private val items: List<AlbumSummary>,
    private val onRecordHistory: () -> Unit,
    private val onOpenCollection: (CollectionKind, String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val item = items[index]
        // Keyed on both callbacks and the entry, so the same action survives recomposition and is
        // rebuilt only when one changes.
        val handleClick = remember(onRecordHistory, onOpenCollection, item) {
            AlbumClickAction(onRecordHistory, onOpenCollection, item)
        }
        // Outer padding comes before clip and background, so it spaces the card from the list
        // edges; clickable follows clip, keeping the ripple inside the rounded shape.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(elevatedCobaltSurface)
                    .clickable(onClick = handleClick)
                    .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Rounded.Album, contentDescription = null, tint = luminousCyan)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after icon and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                // A blank artist, such as "  ", shows the label "Álbum" instead.
                Text(
                    text = item.artist.ifBlank { "Álbum" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
