/*
 * Adapts an artist-name handler into a track handler by passing along the track's artist.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class OpenTrackArtistAction(
    private val onOpenArtist: (String) -> Unit
): (TrackEntity) -> Unit {
    override fun invoke(it: TrackEntity) {
        onOpenArtist(it.artist)
    }
}
