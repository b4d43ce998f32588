/*
 * Binds one track to the add-to-playlist handler as a no-argument callback.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class AddToPlaylistAction(
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val track: TrackEntity
): () -> Unit {
    override fun invoke() {
        onAddToPlaylist(track)
    }
}
