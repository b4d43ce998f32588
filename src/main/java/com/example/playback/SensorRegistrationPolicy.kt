/*
 * Registers the accelerometer only when hardware exists and a gesture needs it, and then only
 * while foregrounded, playing, or awaiting a flip resume.
 */
package com.example.playback

object SensorRegistrationPolicy {
    fun shouldRegisterAccelerometer(
        requiresAccelerometer: Boolean,
        hasHardwareSensor: Boolean,
        isForeground: Boolean,
        isPlaybackActive: Boolean,
        awaitingFlipResume: Boolean,
    ): Boolean {
        if (!hasHardwareSensor || !requiresAccelerometer) return false
        return isForeground || isPlaybackActive || awaitingFlipResume
    }
}
