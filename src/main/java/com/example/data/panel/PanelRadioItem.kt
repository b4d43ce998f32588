/*
 * Immutable value holding one radio entry's identity, display text, cover, artists and preloaded
 * tracks.
 */
package com.example.data.panel

data class PanelRadioItem(
    val id: String,
    val key: String,
    val name: String,
    val genre: String = "",
    val description: String = "",
    val coverUrl: String? = null,
    val artists: List<String> = emptyList(),
    val trackCount: Int = 0,
    val initialTracks: List<PanelTrackItem> = emptyList()
)
