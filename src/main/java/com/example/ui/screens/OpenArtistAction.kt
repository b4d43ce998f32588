/*
 * Forwards an artist name to the open-artist handler, as the artist callback of a track row.
 */
package com.example.ui.screens

internal class OpenArtistAction(
    private val onOpenArtist: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(artistName: String) {
        onOpenArtist(artistName)
    }
}
