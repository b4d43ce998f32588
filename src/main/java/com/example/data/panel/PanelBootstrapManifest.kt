/*
 * Holds one snapshot of panel settings: a revision, version and update flags, maintenance state,
 * and the content lists. It has no behaviour of its own.
 */
package com.example.data.panel

/**
 * The later lists default to empty and liveRadiosTotalCount to zero, so callers may omit them;
 * nothing here ties that count to liveRadios' size.
 */
data class PanelBootstrapManifest(
    val revision: String,
    val minVersion: String?,
    val currentVersion: String?,
    val forceUpdate: Boolean,
    val updateUrl: String?,
    val updateMessage: String?,
    val maintenanceMode: Boolean,
    val maintenanceMessage: String?,
    val streamingPriority: String?,
    val catalogs: List<PanelCatalogItem>,
    val playlists: List<PanelPlaylistItem>,
    val tracks: List<PanelTrackItem>,
    val homeSections: List<PanelHomeSection> = emptyList(),
    val topTracks: List<PanelTrackItem> = emptyList(),
    val radios: List<PanelRadioItem> = emptyList(),
    val liveRadios: List<PanelLiveRadioItem> = emptyList(),
    val liveRadiosTotalCount: Int = 0,
    val plans: List<PanelPlanItem> = emptyList()
)
