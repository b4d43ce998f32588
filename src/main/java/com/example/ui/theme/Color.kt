/*
 * The app's palette: navy surfaces from the darkest backdrop up to raised cards, blue and cyan
 * accents, near-white and muted text, a mint for "on" states and a warm coral for warnings. The
 * navy and accent values follow the sapphire share card, the mint its neon-night style. Screens
 * import these names in two spellings, so each colour is declared here once and its lower-case
 * name is an alias in ColorAliases.kt.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val MidnightAbyss = Color(0xFF050914)
val SapphireCanvas = Color(0xFF071026)
val DeepNavySurface = Color(0xFF0A1530)
val ElevatedCobaltSurface = Color(0xFF13244F)
val frostBlueContainer = Color(0xFF1A3470)
val ElectricAzure = Color(0xFF2563EB)
val LuminousCyan = Color(0xFF38BDF8)
val SkyGlow = Color(0xFF60A5FA)
val MintPulse = Color(0xFF34D399)
val IceWhite = Color(0xFFF1F5FF)
val CoolMist = Color(0xFFA3B3D1)
val CoralAlert = Color(0xFFFF7A66)
val NeonCyanAccent = LuminousCyan
