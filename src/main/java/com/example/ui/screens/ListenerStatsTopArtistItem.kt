/*
 * Renders one ranked top-artist card for a lazy list index, passing that row's artist to
 * onOpenArtist when tapped.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.local.TopArtistStatRow

internal class ListenerStatsTopArtistItem(
    private val items: List<TopArtistStatRow>,
    private val onOpenArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Keyed on both the callback and the row, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(onOpenArtist, row) { OpenTopArtistAction(onOpenArtist, row) }
        // Ranks shown to the user start at 1.
        TopArtistStatCard(index + 1, row, onClick)
    }
}
