package com.example.data.panel

/**
 * Estado de caducidad de la suscripción para el círculo / banners.
 */
data class SubscriptionExpiryUiState(
    val daysRemaining: Int? = null,
    val expiresAtFormatted: String? = null,
    val isExpiringSoon: Boolean = false,
    val isUrgentToday: Boolean = false,
    /** Banner en la pantalla de inicio. */
    val showHomeBanner: Boolean = false,
    /** Punto de color en icono de perfil. */
    val showProfileDot: Boolean = false,
    val activationCode: String = "",
)
