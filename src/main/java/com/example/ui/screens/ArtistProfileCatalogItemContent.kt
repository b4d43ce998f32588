/*
 * Renders one card of an artist's catalog inside a lazy list. The class holds the item list and an
 * open callback, and its `invoke` extension on `LazyItemScope` draws the entry at a given index as
 * a clickable artwork with its name and a label.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.panel.PanelCatalogItem
import com.example.ui.components.TrackArtwork
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite

internal class ArtistProfileCatalogItemContent(val items: List<PanelCatalogItem>, val onOpenCatalog: (PanelCatalogItem) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index goes straight into the list, so callers must stay within 0 until items.size or
        // this throws IndexOutOfBoundsException.
        val item = items[index]
        // Clip precedes clickable so the press ripple stays inside the 14dp corners; the tag
        // embeds the id, e.g. id 7 gives artist_catalog_card_7.
        val card = Modifier
            .width(146.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = OpenCatalogAction(onOpenCatalog, item))
            .testTag("artist_catalog_card_${item.id}")
        Column(modifier = card) {
            // Artwork size equals the 146dp card width, so the image spans the column exactly.
            TrackArtwork(
                artworkPath = item.coverUrl,
                title = item.name,
                size = 146.dp,
                shape = RoundedCornerShape(14.dp),
                contentDescription = item.name,
            )
            Spacer(Modifier.height(8.dp))
            // One line with ellipsis keeps every card the same height whatever the name length.
            Text(
                text = item.name,
                color = IceWhite,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Same fixed label under every card, in a dimmer color than the name.
            Text("Catálogo", color = CoolMist, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}
