/*
 * Equalizer presets: five band levels in millibels, in the order of AudioEffectsEngine.BAND_LABELS,
 * and a default bass boost strength. The id is what the preferences and the cloud sync store.
 */
package com.example.playback

enum class EqPreset(
    val id: String,
    val label: String,
    val bandLevelsMb: List<Int>,
    val defaultBassBoost: Int,
) {
    FLAT("flat", "Original", listOf(0, 0, 0, 0, 0), 0),
    BASS("bass", "Graves", listOf(600, 400, 0, 0, 0), 500),
    ROCK("rock", "Rock", listOf(500, 200, -200, 300, 500), 200),
    POP("pop", "Pop", listOf(-100, 300, 500, 300, -100), 0),
    VOCAL("vocal", "Voz", listOf(-200, 0, 500, 400, 100), 0),
    ELECTRONIC("electronic", "Eletrônica", listOf(500, 300, 0, 200, 500), 300),
    /** Chosen by moving a band; selecting it keeps the current bands. */
    CUSTOM("custom", "Personalizado", listOf(0, 0, 0, 0, 0), 0);

    companion object {
        /** Null or unknown ids give FLAT; ids match ignoring case. */
        fun fromId(raw: String?): EqPreset =
            entries.firstOrNull { it.id.equals(raw, ignoreCase = true) } ?: FLAT
    }
}
