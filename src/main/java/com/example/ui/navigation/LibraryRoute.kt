/*
 * Argument-free serializable destination of the library tab.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LibraryRoute
