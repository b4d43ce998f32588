/*
 * Shows the album at the given index as a carousel card with an open callback bound to that album.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.local.AlbumSummaryRow
import com.example.ui.navigation.CollectionKind

@Composable
internal fun AlbumCarouselItem(
    index: Int,
    items: List<AlbumSummaryRow>,
    onOpenCollection: (CollectionKind, String, String) -> Unit
) {
    val album = items[index]
    // A new action is built only when the handler or the album changes.
    val onOpen = remember(onOpenCollection, album) {
        AlbumOpenAction(onOpenCollection, album)
    }
    AlbumCarouselCard(album = album, onOpen = onOpen)
}
