/*
 * Marked serializable so it can be a field of the serializable route class.
 */
package com.example.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Kinds of collection a single [CollectionDetailRoute] can be parametrized by.
 */
@Serializable
enum class CollectionKind {
    /**
     * Encoded by constant name, so renaming a constant changes the encoded route.
     */
    ALL_TRACKS, FAVORITES, DOWNLOADS, PLAYLIST, ALBUM
}
