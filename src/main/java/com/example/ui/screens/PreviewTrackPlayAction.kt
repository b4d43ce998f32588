/*
 * Requests playback of a track with a list fixed at construction, not one read from the home
 * state.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class PreviewTrackPlayAction(
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val track: TrackEntity,
    private val previewTracks: List<TrackEntity>
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, previewTracks)
    }
}
