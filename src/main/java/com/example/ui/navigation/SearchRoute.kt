/*
 * Parameterless serializable route; as a data object it has exactly one instance.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SearchRoute
