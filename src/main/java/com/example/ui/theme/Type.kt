/*
 * Type scale on the Material 3 defaults: Outfit for display, headline and title styles, Plus
 * Jakarta Sans for body and label text, and JetBrains Mono for the smallest labels (durations,
 * counters, pills), so their digits keep a fixed width. Each font file holds one weight; bolder
 * weights are synthesised.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

private val Outfit = FontFamily(Font(R.font.outfit))
private val PlusJakartaSans = FontFamily(Font(R.font.plus_jakarta_sans))
private val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))

internal val UpMusicTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Outfit),
        displayMedium = displayMedium.copy(fontFamily = Outfit),
        displaySmall = displaySmall.copy(fontFamily = Outfit),
        headlineLarge = headlineLarge.copy(fontFamily = Outfit),
        headlineMedium = headlineMedium.copy(fontFamily = Outfit),
        headlineSmall = headlineSmall.copy(fontFamily = Outfit),
        titleLarge = titleLarge.copy(fontFamily = Outfit),
        titleMedium = titleMedium.copy(fontFamily = Outfit),
        titleSmall = titleSmall.copy(fontFamily = Outfit),
        bodyLarge = bodyLarge.copy(fontFamily = PlusJakartaSans),
        bodyMedium = bodyMedium.copy(fontFamily = PlusJakartaSans),
        bodySmall = bodySmall.copy(fontFamily = PlusJakartaSans),
        labelLarge = labelLarge.copy(fontFamily = PlusJakartaSans),
        labelMedium = labelMedium.copy(fontFamily = PlusJakartaSans),
        labelSmall = labelSmall.copy(fontFamily = JetBrainsMono)
    )
}
