/*
 * Opens an album collection when invoked, passing the ALBUM kind with the album name as both the
 * identifier and the title.
 */
package com.example.ui.screens

import com.example.data.local.AlbumSummaryRow
import com.example.ui.navigation.CollectionKind

internal class AlbumOpenAction(
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
    private val album: AlbumSummaryRow
) : () -> Unit {
    override fun invoke() {
        onOpenCollection(CollectionKind.ALBUM, album.name, album.name)
    }
}
