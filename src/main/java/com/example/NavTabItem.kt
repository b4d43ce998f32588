package com.example

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Represents a single navigation tab item.
 */
internal data class NavTabItem<T : Any>(
    val route: T,
    val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
)
