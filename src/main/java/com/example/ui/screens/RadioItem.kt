/*
 * Renders the radio at the given index and marks it current when its id equals activeRadioId.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.panel.PanelRadioItem

@Composable
fun RadioItem(
    index: Int,
    items: List<PanelRadioItem>,
    activeRadioId: String?,
    isPlaying: Boolean,
    onPlayRadio: (PanelRadioItem) -> Unit
) {
    val r = items[index]
    val curr = activeRadioId == r.id
    // A new action is built only when the handler or the radio changes.
    val onPlay = remember(onPlayRadio, r) {
        RadioPlayAction(onPlayRadio, r)
    }
    com.example.ui.screens.RadioStationCard(r, curr, isPlaying, onPlay)
}
