/*
 * Wraps an artist row as a no-argument callback that opens that row's artist by name.
 */
package com.example.ui.screens

import com.example.data.local.TopArtistStatRow

internal class OpenTopArtistAction(
    private val onOpenArtist: (String) -> Unit,
    private val artistRow: TopArtistStatRow
): () -> Unit {
    override fun invoke() {
        onOpenArtist(artistRow.artist)
    }
}
