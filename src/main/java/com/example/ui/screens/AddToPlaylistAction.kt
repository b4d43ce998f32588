/*
 * Binds one track to the add-to-playlist callback as a no-argument function that forwards it.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class AddToPlaylistAction(
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val track: TrackEntity
) : () -> Unit {
    override fun invoke() {
        onAddToPlaylist(track)
    }
}
