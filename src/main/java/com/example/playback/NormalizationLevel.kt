/*
 * Three preset profiles each bundle a stored id, a display label, loudnessGainMb, and input gain
 * and limiter settings. From QUIET to LOUD every numeric field rises, and the limiter threshold
 * moves closer to zero.
 */
package com.example.playback

enum class NormalizationLevel(
    val id: String,
    val label: String,
    val loudnessGainMb: Int,
    val inputGainDb: Float,
    val limiterThresholdDb: Float,
    val limiterRatio: Float
) {
    QUIET(
        id = "quiet",
        label = "Suave",
        loudnessGainMb = 200,
        inputGainDb = 2f,
        limiterThresholdDb = -2.5f,
        limiterRatio = 4f
    ),
    NORMAL(
        id = "normal",
        label = "Equilibrado",
        loudnessGainMb = 420,
        inputGainDb = 4f,
        limiterThresholdDb = -1.5f,
        limiterRatio = 6f
    ),
    LOUD(
        id = "loud",
        label = "Forte",
        loudnessGainMb = 650,
        inputGainDb = 6f,
        limiterThresholdDb = -0.8f,
        limiterRatio = 8f
    );

    companion object {
        /**
         * Null, unknown or stale ids fall back to NORMAL, so a stored preference always resolves
         * to a level.
         */
        fun fromId(raw: String?): NormalizationLevel =
            entries.firstOrNull { it.id == raw } ?: NORMAL
    }
}
