/*
 * Carries one page of live radio items, along with its paging counts and its state and genre facet
 * lists.
 */
package com.example.data.panel

/**
 * Built with no arguments, it describes an empty result: page 1 of 1, limit 40, hasMore false.
 */
data class PanelLiveRadiosPage(
    val revision: String? = null,
    val page: Int = 1,
    val limit: Int = 40,
    val count: Int = 0,
    val total: Int = 0,
    val totalPublished: Int = 0,
    val totalPages: Int = 1,
    val hasMore: Boolean = false,
    val states: List<PanelLiveRadioFacet> = emptyList(),
    val genres: List<PanelLiveRadioFacet> = emptyList(),
    val liveRadios: List<PanelLiveRadioItem> = emptyList(),
)
