/*
 * Argument-free serializable destination of the home tab, the start of the navigation graph.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
