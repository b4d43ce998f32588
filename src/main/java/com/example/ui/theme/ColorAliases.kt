/*
 * Lower-case spellings of the palette in Color.kt, imported by part of the screens. They stand in
 * their own file because a getter of the same JVM name would clash beside the originals.
 */
package com.example.ui.theme

val midnightAbyss = MidnightAbyss
val deepNavySurface = DeepNavySurface
val elevatedCobaltSurface = ElevatedCobaltSurface
val electricAzure = ElectricAzure
val luminousCyan = LuminousCyan
val skyGlow = SkyGlow
val mintPulse = MintPulse
val iceWhite = IceWhite
val coolMist = CoolMist
