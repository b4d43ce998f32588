/*
 * Bundles a bootstrap manifest with the catalogs, playlists and local track entities that travel
 * together.
 */
package com.example.data.panel

import com.example.data.local.TrackEntity

data class PanelSyncPayload(
    val manifest: PanelBootstrapManifest,
    val catalogs: List<PanelCatalogItem>,
    val playlists: List<PanelPlaylistItem>,
    val tracks: List<TrackEntity>
)
