/*
 * Pairs a live-radio facet value with its count.
 */
package com.example.data.panel

data class PanelLiveRadioFacet(
    val value: String,
    val count: Int
)
