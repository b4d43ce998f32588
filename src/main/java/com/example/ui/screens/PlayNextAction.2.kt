/*
 * Binds one track to the play-next handler as a no-argument callback.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class PlayNextAction(
    private val onPlayNext: (TrackEntity) -> Unit,
    private val track: TrackEntity
): () -> Unit {
    override fun invoke() {
        onPlayNext(track)
    }
}
