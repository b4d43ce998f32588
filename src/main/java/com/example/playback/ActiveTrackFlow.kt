/*
 * Chooses which flow a collector follows for the current track id. A missing or live radio id
 * yields a single null, and any other id follows the repository's observed track.
 */
package com.example.playback

import com.example.data.local.TrackEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Live radio ids are not looked up in the repository.
internal suspend inline fun FlowCollector<TrackEntity?>.emitActiveTrack(
    controller: PlaybackController,
    currentTrackId: String?
) {
    emitAll(
        if (currentTrackId == null || currentTrackId.startsWith("live_radio:")) {
            flowOf(null)
        } else {
            controller.repository.observeTrackById(currentTrackId)
        }
    )
}
