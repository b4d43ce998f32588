/*
 * Renders one tab chip of a lazy row from a list of tab and label pairs. invoke forwards the item
 * scope, index, composer and change bits to the stored content lambda. That lambda unpacks
 * items[index] and draws a FilterChip that shows as selected only when its tab equals selectedTab.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.electricAzure
import com.example.ui.viewmodel.LibraryTab

class LibraryScreenTabChip(
    private val items: List<Pair<LibraryTab, String>>,
    private val selectedTab: LibraryTab,
    private val onSelectTab: (LibraryTab) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The click lambda is remembered per onSelectTab and tab, so each chip reports its own tab.
     * Selected chips are electricAzure with white labels. Others are elevatedCobaltSurface with
     * the theme's onSurfaceVariant label colour.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val (tab, label) = items[index]

        FilterChip(
            selected = tab == selectedTab,
            onClick = remember(onSelectTab, tab) { { onSelectTab(tab) } },
            label = { tabLabel(label) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = electricAzure,
                labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                selectedLabelColor = Color.White,
                containerColor = elevatedCobaltSurface,
            ),
        )
    }

    /**
     * Forwards every argument unchanged, as the album item does.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, bits: Int) {
        // A compiled composable lambda takes the composer and change bits as extra arguments
        @Suppress("UNCHECKED_CAST")
        ((content as Any) as (LazyItemScope, Int, Composer, Int) -> Unit)(scope, index, composer, bits)
    }
}
