/*
 * Pairs an optional radio with its track list; both default to empty.
 */
package com.example.data.panel

data class PanelRadioStreamResult(
    val radio: PanelRadioItem? = null,
    val tracks: List<PanelTrackItem> = emptyList()
)
