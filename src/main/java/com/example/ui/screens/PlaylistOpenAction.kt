/*
 * Opens a playlist collection when invoked. It passes the PLAYLIST kind, the playlist id converted
 * to a string as the identifier, and the playlist name as the title.
 */
package com.example.ui.screens

import com.example.data.local.PlaylistSummaryRow
import com.example.ui.navigation.CollectionKind

internal class PlaylistOpenAction(
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
    private val playlistItem: PlaylistSummaryRow
) : () -> Unit {
    override fun invoke() {
        onOpenCollection(CollectionKind.PLAYLIST, playlistItem.id.toString(), playlistItem.name)
    }
}
