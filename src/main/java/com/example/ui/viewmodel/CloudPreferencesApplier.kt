/*
 * Pushes synced cloud preferences into the audio effects engine and playback controller, turning
 * the repeat text into a numeric code.
 */
package com.example.ui.viewmodel

import com.example.data.panel.CloudLibraryPreferences

/**
 * Applies synced cloud library preferences (equalizer preset, shuffle and repeat mode)
 * to the audio effects engine and the playback controller. Failures are swallowed.
 */
internal class CloudPreferencesApplier(
    private val cloudPrefs: CloudLibraryPreferences,
    private val model: UpMusicViewModel,
) {
    suspend fun run() {
        runCatching {
            // A null preset leaves the engine's current preset untouched.
            cloudPrefs.equalizerPreset?.let { model.audioEffectsEngine.applySyncedPreset(it) }
            // Repeat mode codes: 0 = off, 1 = one, 2 = all
            val repeatMode = when (cloudPrefs.repeat?.lowercase()) {
                "one" -> 1
                "all" -> 2
                "off" -> 0
                else -> null
            }
            // Matching ignores case, so "ALL" gives 2; unknown or null repeat text is passed on as
            // null.
            model.playbackController.applyCloudPreferences(cloudPrefs.shuffle, repeatMode)
        }
    }
}
