/*
 * Immutable description of one home shelf: id, display text, kind, item list and a track queue
 * that defaults to empty.
 */
package com.example.ui.viewmodel

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelHomeItemKind

data class HomeShelfUiModel(
    val id: String,
    val title: String,
    val subtitle: String,
    val kind: PanelHomeItemKind,
    val items: List<HomeShelfItemUiModel>,
    val trackQueue: List<TrackEntity> = emptyList(),
)
