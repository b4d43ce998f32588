/*
 * Binds one track to the download callback as a no-argument function that forwards it.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class DownloadTrackAction(
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val track: TrackEntity
) : () -> Unit {
    override fun invoke() {
        onDownloadTrack(track)
    }
}
