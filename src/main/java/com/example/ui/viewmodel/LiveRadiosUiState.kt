package com.example.ui.viewmodel

import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelLiveRadioFacet
import com.example.data.panel.PanelLiveRadioItem

/**
 * Single source of truth for the live radios directory screen: loaded
 * stations, active filters, pagination and loading/error state.
 */
data class LiveRadiosUiState(
    /** Currently loaded stations in display order. */
    val stations: List<PanelLiveRadioItem> = emptyList(),

    /** Free-text search term. */
    val query: String = "",

    /** State chip selection. */
    val selectedState: String? = null,

    /** Genre chip selection. */
    val selectedGenre: String? = null,

    /** Featured-only filter. */
    val featuredOnly: Boolean = false,

    /** Only-online filter (default ON). */
    val onlyOnline: Boolean = true,

    /** Selected sort option. */
    val sort: LiveRadioSortOption = LiveRadioSortOption.FEATURED,

    /** Chip values offered for the state and genre filters. */
    val states: List<PanelLiveRadioFacet> = emptyList(),
    val genres: List<PanelLiveRadioFacet> = emptyList(),

    val currentPage: Int = 0,
    val total: Int = 0,
    val totalPublished: Int = 0,
    val hasMore: Boolean = false,

    val isLoadingInitial: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val hasLoadedOnce: Boolean = false
) {
    /** True when any filter or the sort differs from its default. */
    val hasActiveFilters: Boolean
        get() = query.isNotBlank() ||
            selectedState != null ||
            selectedGenre != null ||
            featuredOnly ||
            !onlyOnline ||
            sort != LiveRadioSortOption.FEATURED
}
