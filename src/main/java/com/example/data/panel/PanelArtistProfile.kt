/*
 * Groups an artist with catalog and track lists, both empty by default.
 */
package com.example.data.panel

data class PanelArtistProfile(
    val artist: PanelArtistInfo,
    val catalogs: List<PanelCatalogItem> = emptyList(),
    val tracks: List<PanelTrackItem> = emptyList()
)
