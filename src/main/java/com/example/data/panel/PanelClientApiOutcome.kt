/*
 * Holds an HTTP status alongside the access verdict, code, token, profile and trial days.
 */
package com.example.data.panel

data class PanelClientApiOutcome(
    val httpStatus: Int,
    val allowed: Boolean,
    val code: ClientAccessCode,
    val message: String?,
    val token: String?,
    val client: PanelClientProfile?,
    val trialDays: Int? = null,
)
