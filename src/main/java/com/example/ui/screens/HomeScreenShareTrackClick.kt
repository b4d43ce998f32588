/*
 * Binds one track to a share callback, giving a click handler that takes no arguments.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class HomeScreenShareTrackClick(
    private val onShareTrack: (TrackEntity) -> Unit,
    private val track: TrackEntity,
) : () -> Unit {
    override fun invoke() {
        onShareTrack(track)
    }
}
