/*
 * Holds the audio-effects screen state as one immutable snapshot, with defaults that match the
 * flat equalizer preset.
 */
package com.example.playback

data class AudioEffectsUiState(
    val equalizerEnabled: Boolean = false,
    val selectedPreset: EqPreset = EqPreset.FLAT,
    val bandLevelsMb: List<Int> = EqPreset.FLAT.bandLevelsMb,
    val bassBoostStrength: Int = 0,
    val volumeNormalizationEnabled: Boolean = false,
    val normalizationLevel: NormalizationLevel = NormalizationLevel.NORMAL,
    val audioSessionAttached: Boolean = false
) {
    /**
     * True when the equalizer or volume normalization is on; bass boost strength does not count.
     */
    val hasAnyEffectActive: Boolean
        get() = equalizerEnabled || volumeNormalizationEnabled
}
