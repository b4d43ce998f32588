/*
 * Applies each track the repository emits to the controller. A non-null track always refreshes the
 * lookup cache, but it changes playback state only while it is still the current track.
 */
package com.example.playback

import com.example.data.local.TrackEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ActiveTrackUpdater(private val controller: PlaybackController) : FlowCollector<TrackEntity?> {
    override suspend fun emit(value: TrackEntity?) {
        value ?: return
        controller.trackLookup[value.id] = value
        controller._state.update { current ->
            if (current.currentTrack?.id != value.id) return@update current
            current.copy(
                currentTrack = value,
                queue = current.queue.map { track -> if (track.id == value.id) value else track }
            )
        }
    }
}
