package com.example.playback

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Composition Local que expõe as preferências atuais de gestos para
 * toda a árvore de composição.
 */
val LocalGestureSettings: ProvidableCompositionLocal<GestureSettingsUiState> =
    staticCompositionLocalOf { GestureSettingsUiState() }
