/*
 * Adapts an artist-name callback to accept a track by passing that track's artist field.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class HomeScreenOpenArtistClick(
    private val onOpenArtist: (String) -> Unit,
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) {
        onOpenArtist(track.artist)
    }
}
