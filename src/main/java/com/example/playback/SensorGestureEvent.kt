/*
 * Gestures reported by the accelerometer detector, one per sample at most.
 */
package com.example.playback

enum class SensorGestureEvent {
    SHAKE_SKIP,
    FLIP_PAUSE,
    FLIP_RESUME,
}
