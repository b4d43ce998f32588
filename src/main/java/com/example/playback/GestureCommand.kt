/*
 * One playback command from a gesture, as PlaybackController.attachGestureControlEngine consumes
 * it: action is one of suppress_prev_play, toggle, next, previous, seek, volume, pause, resume;
 * value is the 0..1 fraction that seek and volume take.
 */
package com.example.playback

data class GestureCommand(
    val action: String,
    val value: Float = 0f,
)
