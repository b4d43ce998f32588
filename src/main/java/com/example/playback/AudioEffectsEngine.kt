/*
 * Keeps one set of equalizer, bass and loudness settings, saves it to SharedPreferences, and
 * pushes it onto Android audio effects bound to one playback session. Every setter goes through
 * updateState, which changes the state held in the StateFlow, writes it to storage and reapplies
 * it to whichever effect handles exist, all under one lock. attachToAudioSession creates the
 * handles for a session and release frees them. Settings changed while no session is attached are
 * still stored and published, and they take effect at the next attach. The companion's helpers
 * parse the stored band string and map the five logical bands onto the hardware equalizer's own
 * band count.
 */
package com.example.playback

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

class AudioEffectsEngine(context: Context) {
    /**
     * applicationContext is used so the engine never holds on to a shorter-lived context.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Guards the effect handles, currentSessionId and state changes; every method whose name ends
     * in Locked expects this lock to be held already.
     */
    private val lock = Any()

    /**
     * Reads prefs while the object is being built, so prefs must stay declared above this
     * property.
     */
    private val _state = MutableStateFlow(loadInitialState())
    val state: StateFlow<AudioEffectsUiState> = _state.asStateFlow()

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var dynamicsProcessing: DynamicsProcessing? = null
    /**
     * Zero means no session is attached; releaseLocked resets it to this value.
     */
    private var currentSessionId: Int = 0

    fun attachToAudioSession(audioSessionId: Int) {
        synchronized(lock) {
            // Invalid session ids are ignored and any effects already attached stay as they are.
            if (audioSessionId == AudioManager.AUDIO_SESSION_ID_GENERATE || audioSessionId == 0) return
            // If the same session is asked for again and handles are live, the state is only
            // reapplied and the handles are not rebuilt.
            if (currentSessionId == audioSessionId && hasAttachedHandlesLocked()) {
                applyAllLocked(_state.value)
                return
            }

            releaseLocked()
            currentSessionId = audioSessionId

            // Each effect is created in its own runCatching, so one that is unsupported or fails
            // becomes null and does not stop the others; the apply methods skip null handles.
            equalizer = runCatching {
                Equalizer(0, audioSessionId)
            }.getOrNull()
            bassBoost = runCatching {
                BassBoost(0, audioSessionId)
            }.getOrNull()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dynamicsProcessing = runCatching {
                    // Two channels, with the pre-EQ, multiband compressor and post-EQ stages all
                    // off; only the limiter stage is in use.
                    val config = DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                        2,
                        false,
                        0,
                        false,
                        0,
                        false,
                        0,
                        true,
                    ).build()
                    DynamicsProcessing(0, audioSessionId, config)
                }.getOrNull()
            }

            // LoudnessEnhancer is only used when DynamicsProcessing is unavailable.
            if (dynamicsProcessing == null) {
                loudnessEnhancer = runCatching {
                    LoudnessEnhancer(audioSessionId)
                }.getOrNull()
            }

            // The flag is true when at least one effect was created for the session.
            _state.value = _state.value.copy(audioSessionAttached = hasAttachedHandlesLocked())
            applyAllLocked(_state.value)
        }
    }

    fun release() {
        synchronized(lock) {
            releaseLocked()
            _state.value = _state.value.copy(audioSessionAttached = false)
        }
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        updateState { current ->
            current.copy(equalizerEnabled = enabled)
        }
    }

    fun selectPreset(preset: EqPreset) {
        updateState { current ->
            if (preset == EqPreset.CUSTOM) {
                // CUSTOM keeps the current bands and bass strength and only switches the equalizer
                // on.
                current.copy(selectedPreset = EqPreset.CUSTOM, equalizerEnabled = true)
            } else {
                current.copy(
                    selectedPreset = preset,
                    bandLevelsMb = preset.bandLevelsMb,
                    bassBoostStrength = preset.defaultBassBoost,
                    equalizerEnabled = true,
                )
            }
        }
    }

    fun applySyncedPreset(rawPresetId: String?) {
        val normalized = rawPresetId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return
        val resolved = EqPreset.fromId(normalized)
        // If fromId returns FLAT for a string that is not FLAT's own id, the call is ignored, so
        // an unknown synced id never wipes the user's bands.
        if (resolved == EqPreset.FLAT && !normalized.equals(EqPreset.FLAT.id, ignoreCase = true)) return
        selectPreset(resolved)
    }

    fun setBandLevel(bandIndex: Int, levelMb: Int) {
        if (bandIndex !in 0 until BAND_COUNT) return
        // For example, 1500 becomes 1200 and -2000 becomes -1200.
        val safeLevel = levelMb.coerceIn(MIN_BAND_MB, MAX_BAND_MB)
        updateState { current ->
            val updatedBands = current.bandLevelsMb.toMutableList().apply {
                // Pads a shorter stored list with zeros so that bandIndex is always a valid
                // position.
                while (size < BAND_COUNT) add(0)
                this[bandIndex] = safeLevel
            }
            current.copy(
                selectedPreset = EqPreset.CUSTOM,
                bandLevelsMb = updatedBands,
                equalizerEnabled = true,
            )
        }
    }

    fun setBassBoostStrength(strength: Int) {
        val safeStrength = strength.coerceIn(0, MAX_BASS_STRENGTH)
        updateState { current ->
            current.copy(
                bassBoostStrength = safeStrength,
                equalizerEnabled = true,
            )
        }
    }

    fun resetEqualizer() {
        updateState { current ->
            current.copy(
                selectedPreset = EqPreset.FLAT,
                bandLevelsMb = EqPreset.FLAT.bandLevelsMb,
                bassBoostStrength = 0,
            )
        }
    }

    fun setVolumeNormalizationEnabled(enabled: Boolean) {
        updateState { current ->
            current.copy(volumeNormalizationEnabled = enabled)
        }
    }

    fun setNormalizationLevel(level: NormalizationLevel) {
        updateState { current ->
            current.copy(
                normalizationLevel = level,
                volumeNormalizationEnabled = true,
            )
        }
    }

    /**
     * The order is publish, then persist, then apply to the hardware; holding the lock serializes
     * concurrent setters, so storage and the effects never see two updates interleaved.
     */
    private fun updateState(transform: (AudioEffectsUiState) -> AudioEffectsUiState) {
        synchronized(lock) {
            val updated = transform(_state.value)
            _state.value = updated
            persistState(updated)
            applyAllLocked(updated)
        }
    }

    private fun hasAttachedHandlesLocked(): Boolean {
        return equalizer != null || bassBoost != null || dynamicsProcessing != null || loudnessEnhancer != null
    }

    private fun applyAllLocked(ui: AudioEffectsUiState) {
        applyEqualizerLocked(ui)
        applyBassBoostLocked(ui)
        applyVolumeNormalizationLocked(ui)
    }

    private fun applyEqualizerLocked(ui: AudioEffectsUiState) {
        val eq = equalizer ?: return
        runCatching {
            // Taken as at least one band, so the mapper always has a band to write.
            val numberOfBands = eq.numberOfBands.toInt().coerceAtLeast(1)
            val bounds = eq.bandLevelRange
            // Falls back to ±1200 millibels if the range array is shorter than expected.
            val hardwareMin = bounds.getOrNull(0) ?: MIN_BAND_MB.toShort()
            val hardwareMax = bounds.getOrNull(1) ?: MAX_BAND_MB.toShort()
            val mappedLevels = mapBandsToHardware(
                sourceBandsMb = ui.bandLevelsMb,
                hardwareBandCount = numberOfBands,
                hwMinMb = hardwareMin.toInt(),
                hwMaxMb = hardwareMax.toInt(),
            )
            // Each mapped level goes to the hardware band with the same index.
            mappedLevels.forEachIndexed { index, level ->
                eq.setBandLevel(index.toShort(), level)
            }
            eq.enabled = ui.equalizerEnabled
        }
    }

    private fun applyBassBoostLocked(ui: AudioEffectsUiState) {
        val boost = bassBoost ?: return
        runCatching {
            // Bass boost follows the equalizer switch, and a strength of zero turns it off even
            // when the equalizer is on.
            val bassEnabled = ui.equalizerEnabled && ui.bassBoostStrength > 0
            // Strength is only written when the device supports it, but the enabled flag is always
            // set.
            if (boost.strengthSupported) {
                boost.setStrength(ui.bassBoostStrength.coerceIn(0, MAX_BASS_STRENGTH).toShort())
            }
            boost.enabled = bassEnabled
        }
    }

    private fun applyVolumeNormalizationLocked(ui: AudioEffectsUiState) {
        val preset = ui.normalizationLevel
        // When DynamicsProcessing exists, it alone does normalization and the method returns
        // before touching LoudnessEnhancer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val dp = dynamicsProcessing
            if (dp != null) {
                runCatching {
                    // When normalization is off, the input gain goes to 0 dB, so a disabled effect
                    // adds no gain.
                    dp.setInputGainAllChannelsTo(
                        if (ui.volumeNormalizationEnabled) preset.inputGainDb else 0f,
                    )
                    // The limiter is marked in use, its enabled flag follows the toggle, and its
                    // ratio and threshold come from the chosen level, with no post gain.
                    dp.setLimiterAllChannelsTo(
                        DynamicsProcessing.Limiter(
                            true,
                            ui.volumeNormalizationEnabled,
                            0,
                            1.5f,
                            85f,
                            preset.limiterRatio,
                            preset.limiterThresholdDb,
                            0f,
                        ),
                    )
                    dp.enabled = ui.volumeNormalizationEnabled
                }
                return
            }
        }

        // This fallback runs below API 28 or when DynamicsProcessing could not be created.
        val loudness = loudnessEnhancer ?: return
        runCatching {
            loudness.setTargetGain(
                if (ui.volumeNormalizationEnabled) preset.loudnessGainMb else 0,
            )
            loudness.enabled = ui.volumeNormalizationEnabled
        }
    }

    /**
     * Each release has its own runCatching, so one failure does not leave the other handles
     * unreleased.
     */
    private fun releaseLocked() {
        runCatching { equalizer?.release() }
        runCatching { bassBoost?.release() }
        runCatching { loudnessEnhancer?.release() }
        // The version check keeps the DynamicsProcessing class from being referenced on older
        // platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { dynamicsProcessing?.release() }
        }
        equalizer = null
        bassBoost = null
        loudnessEnhancer = null
        dynamicsProcessing = null
        currentSessionId = 0
    }

    /**
     * Missing keys give the equalizer off, the FLAT preset and normalization off; bands that are
     * absent or cannot be parsed fall back to the stored preset's bands.
     */
    private fun loadInitialState(): AudioEffectsUiState {
        val equalizerEnabled = prefs.getBoolean(KEY_EQ_ENABLED, false)
        val preset = EqPreset.fromId(prefs.getString(KEY_EQ_PRESET, EqPreset.FLAT.id))
        val parsedBands = parseBands(prefs.getString(KEY_EQ_BANDS, null))
        val bands = parsedBands ?: preset.bandLevelsMb
        // The stored bass strength is clamped again, so an out-of-range saved value cannot reach
        // the effect.
        val bass = prefs.getInt(KEY_BASS_BOOST, preset.defaultBassBoost).coerceIn(0, MAX_BASS_STRENGTH)
        val normalizationEnabled = prefs.getBoolean(KEY_NORM_ENABLED, false)
        val levelId = prefs.getString(KEY_NORM_LEVEL, NormalizationLevel.NORMAL.id)
        return AudioEffectsUiState(
            equalizerEnabled = equalizerEnabled,
            selectedPreset = preset,
            bandLevelsMb = bands,
            bassBoostStrength = bass,
            volumeNormalizationEnabled = normalizationEnabled,
            normalizationLevel = NormalizationLevel.fromId(levelId),
            audioSessionAttached = false,
        )
    }

    /**
     * The bands are saved as comma-joined text, which parseBands reads back, and apply() writes to
     * disk asynchronously.
     */
    private fun persistState(state: AudioEffectsUiState) {
        prefs.edit()
            .putBoolean(KEY_EQ_ENABLED, state.equalizerEnabled)
            .putString(KEY_EQ_PRESET, state.selectedPreset.id)
            .putString(KEY_EQ_BANDS, state.bandLevelsMb.joinToString(","))
            .putInt(KEY_BASS_BOOST, state.bassBoostStrength)
            .putBoolean(KEY_NORM_ENABLED, state.volumeNormalizationEnabled)
            .putString(KEY_NORM_LEVEL, state.normalizationLevel.id)
            .apply()
    }

    companion object {
        /**
         * Band levels are in millibels, so ±1200 is ±12 dB.
         */
        const val BAND_COUNT = 5
        const val MIN_BAND_MB = -1200
        const val MAX_BAND_MB = 1200
        const val MAX_BASS_STRENGTH = 1000

        private const val PREFS_NAME = "upmusic_audio_effects"
        private const val KEY_EQ_ENABLED = "eq_enabled_v1"
        private const val KEY_EQ_PRESET = "eq_preset_v1"
        private const val KEY_EQ_BANDS = "eq_bands_v1"
        private const val KEY_BASS_BOOST = "eq_bass_v1"
        private const val KEY_NORM_ENABLED = "norm_enabled_v1"
        private const val KEY_NORM_LEVEL = "norm_level_v1"

        /**
         * One label for each of the BAND_COUNT logical bands, in the same order.
         */
        val BAND_LABELS = listOf("60Hz", "230Hz", "910Hz", "3.6k", "14k")

        /**
         * Tokens that are not numbers are dropped before the count check, and values are clamped;
         * "0,2000,0,0,0" gives [0, 1200, 0, 0, 0], and a string with four numbers gives null.
         */
        internal fun parseBands(raw: String?): List<Int>? {
            if (raw.isNullOrBlank()) return null
            val bands = raw
                .split(',')
                .mapNotNull { token -> token.trim().toIntOrNull() }
            if (bands.size != BAND_COUNT) return null
            return bands.map { it.coerceIn(MIN_BAND_MB, MAX_BAND_MB) }
        }

        // Linearly interpolates the source bands onto the hardware's band count.
        internal fun mapBandsToHardware(
            sourceBandsMb: List<Int>,
            hardwareBandCount: Int,
            hwMinMb: Int,
            hwMaxMb: Int,
        ): List<Short> {
            val safeHardwareCount = hardwareBandCount.coerceAtLeast(1)
            // A list of the wrong length is replaced by FLAT's bands.
            val safeSource = if (sourceBandsMb.size == BAND_COUNT) sourceBandsMb else EqPreset.FLAT.bandLevelsMb
            if (safeHardwareCount == 1) {
                // One hardware band gets the mean; [600, 300, 0, 0, 0] gives 180.
                val average = safeSource.average().roundToInt().coerceIn(hwMinMb, hwMaxMb)
                return listOf(average.toShort())
            }

            val rawLevels = ArrayList<Short>(safeHardwareCount)
            for (index in 0 until safeHardwareCount) {
                // Spreads hardware indices evenly over source positions 0 to 4; with ten hardware
                // bands the step is 4/9, so index 3 lands at about 1.333.
                val ratio = index.toDouble() * (safeSource.lastIndex.toDouble() / (safeHardwareCount - 1))
                val lower = ratio.toInt().coerceIn(0, safeSource.lastIndex)
                // The upper neighbour is clamped at the last source index, so the final hardware
                // band reads source[4] with a weight of 0.
                val upper = (lower + 1).coerceIn(0, safeSource.lastIndex)
                val weight = ratio - lower
                // Continuing the example, lower is 1 and the weight is 0.333; with source[1] at
                // 300 and source[2] at 0, the result is 300 - 100 = 200.
                val mixed = safeSource[lower] + ((safeSource[upper] - safeSource[lower]) * weight)
                // Results are clamped to the device's own range after rounding.
                rawLevels.add(mixed.roundToInt().coerceIn(hwMinMb, hwMaxMb).toShort())
            }
            return rawLevels
        }
    }
}
