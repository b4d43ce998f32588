package com.example.data.panel

/**
 * Holds one payment order; every field except orderId has a default, so a partial record still
 * builds an instance, and the default status "pending" is in neither status set below.
 */
data class PanelPaymentOrder(
    val orderId: String,
    val orderCode: String? = null,
    val planId: String = "",
    val planName: String = "",
    val targetPlan: String? = null,
    val days: Int = 0,
    val paymentMethod: String = "pix",
    val status: String = "pending",
    val mpStatus: String? = null,
    val amountFormatted: String? = null,
    val pixQrCode: String? = null,
    val pixQrCodeBase64: String? = null,
    val checkoutUrl: String? = null,
    val payPageUrl: String? = null,
    val statusUrl: String? = null,
    val activationCode: String? = null,
    val expiresAt: String? = null,
    val message: String? = null,
    val isPaidField: Boolean? = null,
    val activated: Boolean? = null,
    val activatedAt: String? = null,
    val ownerType: String? = null,
    val franchiseName: String? = null,
    val maxDevices: Int = 1,
    val clientProfile: PanelClientProfile? = null
) {
    /**
     * True when either flag is true or either status matches an approved word after trimming and
     * lowercasing, e.g. status " Paid " becomes "paid" and counts.
     */
    val isApproved: Boolean
        get() {
            if (activated == true || isPaidField == true) return true
            val normalizedStatus = status.trim().lowercase()
            // A null gateway status becomes an empty string, which matches neither set.
            val normalizedMpStatus = mpStatus?.trim()?.lowercase().orEmpty()
            return normalizedStatus in APPROVED_STATUSES || normalizedMpStatus in APPROVED_STATUSES
        }

    /**
     * The activated and paid flags are not consulted here, so an order with activated true and
     * status "expired" is both approved and a terminal failure, while "pending" is neither.
     */
    val isTerminalFailure: Boolean
        get() {
            val normalizedStatus = status.trim().lowercase()
            val normalizedMpStatus = mpStatus?.trim()?.lowercase().orEmpty()
            // The gateway status only counts as a failure when the order status is not already approved
            return normalizedStatus in FAILED_STATUSES ||
                (normalizedMpStatus in FAILED_STATUSES && normalizedStatus !in APPROVED_STATUSES)
        }

    companion object {
        /**
         * Entries are lowercase because both properties lowercase statuses before the lookup.
         */
        private val APPROVED_STATUSES = setOf(
            "approved",
            "paid",
            "completed",
            "active",
            "activated",
            "confirmed",
            "settled",
            "success"
        )

        private val FAILED_STATUSES = setOf(
            "cancelled",
            "canceled",
            "rejected",
            "expired",
            "failed",
            "refunded"
        )
    }
}
