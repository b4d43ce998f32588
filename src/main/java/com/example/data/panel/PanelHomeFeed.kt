/*
 * Holds the home feed's sections, item lists and optional revision. Every field has a default, so
 * any subset can be supplied, and liveRadiosTotalCount is stored apart from the liveRadios list.
 */
package com.example.data.panel

data class PanelHomeFeed(
    val revision: String? = null,
    val homeSections: List<PanelHomeSection> = emptyList(),
    val topTracks: List<PanelTrackItem> = emptyList(),
    val featuredPlaylists: List<PanelPlaylistItem> = emptyList(),
    val featuredCatalogs: List<PanelCatalogItem> = emptyList(),
    val radios: List<PanelRadioItem> = emptyList(),
    val liveRadios: List<PanelLiveRadioItem> = emptyList(),
    val liveRadiosTotalCount: Int = 0
)
