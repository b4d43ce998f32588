/*
 * Describes one entry on a home shelf, where kind, id, title, subtitle and an optional cover URL
 * are always given.
 */
package com.example.ui.viewmodel

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelHomeItemKind
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem

data class HomeShelfItemUiModel(
    val kind: PanelHomeItemKind,
    val id: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val trackEntity: TrackEntity? = null,
    val localPlaylistId: Long? = null,
    val albumKey: String? = null,
    val radioItem: PanelRadioItem? = null,
    val liveRadioItem: PanelLiveRadioItem? = null
)
