package com.example.playback

/**
 * Preferências do modelo de gestos do app.
 */
data class GestureSettingsUiState(
    val playerCoverSwipeEnabled: Boolean = true,
    val playerDoubleTapSeekEnabled: Boolean = true,
    val playerDoubleTapCenterFavorite: Boolean = true,
    val playerVerticalVolumeSwipeEnabled: Boolean = true,
    val miniPlayerGesturesEnabled: Boolean = true,
    val listSwipeActionsEnabled: Boolean = true,
    val carModeEyesFreeGesturesEnabled: Boolean = true,
    val shakeToSkipEnabled: Boolean = true,
    val shakeSensitivity: ShakeSensitivity = ShakeSensitivity.MEDIUM,
    val flipToPauseEnabled: Boolean = true
) {
    /**
     * Verdadeiro quando pelo menos um dos gatilhos por movimento
     * (shake ou virar para baixo) está ligado.
     */
    val requiresAccelerometer: Boolean
        get() = shakeToSkipEnabled || flipToPauseEnabled
}
