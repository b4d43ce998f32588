/*
 * Binds one track to the download handler as a no-argument callback for the UI.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class DownloadTrackAction(
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val track: TrackEntity
): () -> Unit {
    override fun invoke() {
        onDownloadTrack(track)
    }
}
