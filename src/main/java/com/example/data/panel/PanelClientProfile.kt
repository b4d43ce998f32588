/*
 * Describes a client's account, plan, expiry, play count and reseller ties as plain values;
 * nothing here computes or checks them.
 */
package com.example.data.panel

/**
 * Every property has a default, so a no-argument call builds an empty profile, with null marking
 * absent optional fields.
 */
data class PanelClientProfile(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val activationCode: String = "",
    val planName: String = "",
    val status: String = "",
    val expiresAt: String? = null,
    val daysRemaining: Int? = null,
    val totalPlays: Int = 0,
    val isNewRegistration: Boolean = false,
    val renewUrl: String? = null,
    val accessAllowed: Boolean? = null,
    val accessState: String? = null,
    val resellerId: String? = null,
    val resellerName: String? = null,
    val franchiseName: String? = null,
    val resellerPhone: String? = null,
    val partnerCode: String? = null,
    val trialOrigin: String? = null,
    val ownerType: String? = null,
)
