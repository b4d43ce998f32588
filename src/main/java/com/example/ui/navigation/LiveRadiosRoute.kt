/*
 * Argument-free serializable destination whose single data-object instance also gets a readable
 * toString.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LiveRadiosRoute
