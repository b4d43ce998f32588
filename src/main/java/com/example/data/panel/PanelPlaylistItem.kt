/*
 * Describes one playlist, which can carry its full tracks and a separate list of track
 * identifiers.
 */
package com.example.data.panel

data class PanelPlaylistItem(
    val id: String,
    val name: String,
    val description: String,
    val coverUrl: String?,
    val isFeatured: Boolean = false,
    val tracks: List<PanelTrackItem> = emptyList(),
    val trackIds: List<String> = emptyList()
)
