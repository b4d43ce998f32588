/*
 * Records the media type, current item, position in seconds, queue and reporting device so
 * playback can be resumed.
 */
package com.example.data.panel

data class CloudPlaybackResumeState(
    val mediaType: String = "track",
    val trackId: String? = null,
    val radioId: String? = null,
    val liveRadioId: String? = null,
    val positionSec: Long = 0L,
    val queueTrackIds: List<String> = emptyList(),
    val deviceId: String? = null,
    val deviceName: String? = null,
    val updatedAtMs: Long = 0L,
)
