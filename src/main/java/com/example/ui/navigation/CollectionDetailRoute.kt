package com.example.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Route to the detail screen of a collection of the given [kind], identified by [key].
 */
@Serializable
data class CollectionDetailRoute(
    val kind: CollectionKind,
    val key: String,
    val title: String
)
