/*
 * Holds listening preferences. Every setting except the genre list is nullable and defaults to
 * null, while the genre list defaults to empty.
 */
package com.example.data.panel

data class CloudLibraryPreferences(
    val favoriteGenres: List<String> = emptyList(),
    val shuffle: Boolean? = null,
    val repeat: String? = null,
    val volume: Float? = null,
    val audioQuality: String? = null,
    val equalizerPreset: String? = null,
    val crossfadeSec: Int? = null,
    val autoplay: Boolean? = null,
)
