/*
 * Wraps the app in Material 3 with its one navy colour scheme and type scale. Every screen draws
 * light text on navy surfaces, so the scheme is always the dark one; darkTheme is taken from the
 * caller and does not switch to a light scheme, which the app does not have.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val UpMusicColorScheme = darkColorScheme(
    primary = ElectricAzure,
    onPrimary = IceWhite,
    primaryContainer = frostBlueContainer,
    onPrimaryContainer = IceWhite,
    secondary = LuminousCyan,
    onSecondary = MidnightAbyss,
    tertiary = MintPulse,
    onTertiary = MidnightAbyss,
    background = SapphireCanvas,
    onBackground = IceWhite,
    surface = DeepNavySurface,
    onSurface = IceWhite,
    surfaceVariant = ElevatedCobaltSurface,
    onSurfaceVariant = CoolMist,
    surfaceContainerLowest = MidnightAbyss,
    surfaceContainerLow = DeepNavySurface,
    surfaceContainer = DeepNavySurface,
    surfaceContainerHigh = ElevatedCobaltSurface,
    surfaceContainerHighest = ElevatedCobaltSurface,
    outline = CoolMist,
    error = CoralAlert,
    onError = MidnightAbyss
)

@Composable
fun UpMusicTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = UpMusicColorScheme, typography = UpMusicTypography, content = content)
}
