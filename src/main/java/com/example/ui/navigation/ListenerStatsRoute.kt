/*
 * Serializable singleton route with no arguments, usable as a type-safe navigation destination.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ListenerStatsRoute
