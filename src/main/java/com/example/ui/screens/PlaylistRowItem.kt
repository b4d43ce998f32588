/*
 * Builds the content lambda for playlist carousel cards, one card per index of items.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.local.PlaylistSummaryRow
import com.example.ui.navigation.CollectionKind

internal fun PlaylistRowItem(
    items: List<PlaylistSummaryRow>,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val item = items[index]
        PlaylistCarouselCard(
            item = item,
            onClick = remember(onOpenCollection, item) {
                PlaylistOpenAction(onOpenCollection, item)
            },
        )
    }
}
