/*
 * Binds one track to the favorite-toggle handler so the UI can call it without arguments.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val track: TrackEntity
): () -> Unit {
    override fun invoke() {
        onToggleFavorite(track)
    }
}
