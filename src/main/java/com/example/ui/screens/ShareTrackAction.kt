/*
 * Binds one track to the share handler as a no-argument callback.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class ShareTrackAction(
    private val onShareTrack: (TrackEntity) -> Unit,
    private val track: TrackEntity
): () -> Unit {
    override fun invoke() {
        onShareTrack(track)
    }
}
