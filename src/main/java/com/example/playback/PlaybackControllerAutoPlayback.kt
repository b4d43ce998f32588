/*
 * Records history after a track starts. A live radio is logged on its own. Otherwise any active
 * radio, the play count and a track entry are recorded, and then onTrackPlayed is notified.
 */
package com.example.playback

import com.example.data.local.TrackEntity

internal suspend fun PlaybackController.recordAutoPlayback(
    liveState: ActiveLiveRadioUiState?,
    resolved: ResolvedAutoPlayback,
    currentTrack: TrackEntity,
) {
    if (liveState != null) {
        repository.recordCloudHistory(
            mediaType = "live_radio",
            rawTargetId = liveState.id,
            title = liveState.name,
            subtitle = liveState.metadataSubtitle,
        )
        // Returning here skips the play count and track entry, so live streams appear only as a
        // live radio entry.
        return
    }

    resolved.activeRadio?.let { activeRadio ->
        repository.recordCloudHistory(
            mediaType = "radio",
            rawTargetId = activeRadio.radioId,
            title = activeRadio.name,
            subtitle = activeRadio.genre,
        )
    }
    repository.recordPlay(currentTrack.id)
    repository.recordCloudHistory(
        mediaType = "track",
        rawTargetId = currentTrack.id,
        title = currentTrack.title,
        subtitle = currentTrack.artist,
    )
    onTrackPlayed?.invoke(currentTrack.id)
}
