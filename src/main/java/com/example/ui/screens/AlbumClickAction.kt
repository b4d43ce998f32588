/*
 * Records the current search in history, then opens the album collection, with the album name as
 * both the key and the title.
 */
package com.example.ui.screens

import com.example.ui.navigation.CollectionKind
import com.example.ui.viewmodel.AlbumSummary

internal class AlbumClickAction(
    private val onRecordHistory: () -> Unit,
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
    private val album: AlbumSummary
) : () -> Unit {
    override fun invoke() {
        onRecordHistory()
        onOpenCollection(CollectionKind.ALBUM, album.name, album.name)
    }
}
