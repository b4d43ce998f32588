/*
 * Holds a parsed send-code result; expiry defaults to 600 seconds and cooldown to 60.
 */
package com.example.data.panel

data class PanelEmailCodeOutcome(
    val httpStatus: Int,
    val sent: Boolean,
    val expiresInSec: Int = 600,
    val cooldownSec: Int = 60,
    val message: String? = null,
    val code: ClientAccessCode = ClientAccessCode.UNKNOWN
)
