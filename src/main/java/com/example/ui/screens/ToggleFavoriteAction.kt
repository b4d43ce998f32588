/*
 * Binds one track to the favorite-toggle callback and forwards it unchanged each time it is
 * invoked.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class ToggleFavoriteAction(
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val track: TrackEntity
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(track)
    }
}
