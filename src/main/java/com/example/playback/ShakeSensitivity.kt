/*
 * Three shake presets pairing display text with a g threshold; HIGH sensitivity has the lowest
 * threshold (1.85) and LOW the highest (2.85), since lower thresholds trigger on gentler movement.
 */
package com.example.playback

/** Limiar em g (força inercial) para considerar sacudida; menor = mais fácil disparar. */
enum class ShakeSensitivity(
    val label: String,
    val gThreshold: Float,
    val description: String,
) {
    HIGH(
        label = "Leve",
        gThreshold = 1.85f,
        description = "Dispara com uma sacudida rápida e suave",
    ),
    MEDIUM(
        label = "Moderada",
        gThreshold = 2.3f,
        description = "Equilíbrio ideal contra toques acidentais",
    ),
    LOW(
        label = "Forte",
        gThreshold = 2.85f,
        description = "Exige um movimento firme no aparelho",
    ),
}
