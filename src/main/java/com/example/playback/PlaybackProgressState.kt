/*
 * Holds playback position and duration in milliseconds, both zero by default.
 */
package com.example.playback

data class PlaybackProgressState(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
)
