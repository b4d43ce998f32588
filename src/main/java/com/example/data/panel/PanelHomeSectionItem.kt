/*
 * One home-section entry with shared display fields; track, playlist, catalog, radio and liveRadio
 * are nullable payloads that default to null.
 */
package com.example.data.panel

data class PanelHomeSectionItem(
    val kind: PanelHomeItemKind,
    val id: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val track: PanelTrackItem? = null,
    val playlist: PanelPlaylistItem? = null,
    val catalog: PanelCatalogItem? = null,
    val radio: PanelRadioItem? = null,
    val liveRadio: PanelLiveRadioItem? = null
)
