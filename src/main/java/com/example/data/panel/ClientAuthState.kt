/*
 * Models the client's authentication state as one of four cases: a pending check, signed out with
 * sign-in form details, an active session, or a restricted session. Restricted carries the
 * resolved ClientAccessCode and may carry the client profile.
 */
package com.example.data.panel

sealed interface ClientAuthState {
    data object Checking : ClientAuthState

    /**
     * The defaults describe an empty sign-in form with no messages, nothing submitting, a blank
     * prefill, a zero cooldown and a 600-second code lifetime.
     */
    data class Unauthenticated(
        val noticeMessage: String? = null,
        val errorMessage: String? = null,
        val isSubmitting: Boolean = false,
        val prefillCode: String = "",
        val isPlanExpired: Boolean = false,
        val expiredPlanName: String? = null,
        val expiredAtFormatted: String? = null,
        val renewUrl: String? = null,
        val pendingEmailVerificationFor: String? = null,
        val emailCodeCooldownSec: Int = 0,
        val emailCodeExpiresInSec: Int = 600
    ) : ClientAuthState

    data class Active(
        val client: PanelClientProfile,
        val isRefreshing: Boolean = false,
        /** Önbellekten yüklenen oturum. */
        val isOfflineCached: Boolean = false,
        /** Kayıt kodu modalının gösterilip gösterilmeyeceği. */
        val showRegistrationCodeModal: Boolean = false
    ) : ClientAuthState

    /**
     * Client may be null, so a restriction can be shown even when no profile has been loaded.
     */
    data class Restricted(
        val code: ClientAccessCode,
        val message: String,
        val client: PanelClientProfile? = null,
        val isChecking: Boolean = false
    ) : ClientAuthState
}
