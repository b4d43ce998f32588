/*
 * Draws one chip in a lazy row of search filters. Each element pairs a SearchFilter with its
 * label. The chip shows as selected when its filter equals selectedFilter, and a click passes that
 * filter to onFilterChange.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.viewmodel.SearchFilter

internal class SearchScreenFilterChipItem(
    private val items: List<*>,
    private val selectedFilter: SearchFilter,
    private val onFilterChange: (SearchFilter) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Elements must be Pair instances. Because of type erasure, this cast does not check the
        // pair's SearchFilter and String types.
        val entry = items[index] as Pair<SearchFilter, String>
        val filter = entry.first
        // Equality with selectedFilter picks the highlighted chip. A click hands back this chip's
        // own filter, not the currently selected one.
        FilterChip(
          selected = selectedFilter == filter,
          onClick = { onFilterChange(filter) },
          label = { Text(entry.second) },
          colors = FilterChipDefaults.filterChipColors(
            containerColor = ElevatedCobaltSurface,
            labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = ElectricAzure,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
          ),
        )
    }
}
