/*
 * Holds the state of one artist's profile screen, built entirely from defaults so an empty
 * instance needs no arguments.
 */
package com.example.ui.viewmodel

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelArtistProfile
import com.example.data.panel.PanelCatalogItem

data class ArtistProfileUiState(
    val artistName: String = "",
    val isLoading: Boolean = false,
    val profile: PanelArtistProfile? = null,
    val tracks: List<TrackEntity> = emptyList(),
    val catalogs: List<PanelCatalogItem> = emptyList(),
    val errorMessage: String? = null
)
