/*
 * Renders one album row of a lazy list. invoke takes the item scope, index, composer and change
 * bits and forwards them to the stored content lambda. That lambda reads items[index] and draws it
 * in a full-width Surface with 16dp rounded corners, padded 20dp on each side. The click handler
 * built from onOpenCollection and the summary is remembered, so it is rebuilt only when either
 * changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.deepNavySurface
import com.example.ui.viewmodel.AlbumSummary

class LibraryScreenAlbumItem(
    private val items: List<AlbumSummary>,
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * index must lie within items, or the lookup throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val summary = items[index]

        Surface(
            onClick = remember(onOpenCollection, summary) { albumClick(onOpenCollection, summary) },
            shape = RoundedCornerShape(16.dp),
            color = deepNavySurface,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            albumSummaryContent(summary)
        }
    }

    /**
     * Passes all four arguments through unchanged, so recomposition state stays with the caller's
     * composer.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        bits: Int,
    ) {
        // A compiled composable lambda takes the composer and change bits as extra arguments
        (content as ComposableLambda)(scope, index, composer, bits)
    }
}
