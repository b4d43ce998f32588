/*
 * Draws one chip in a lazy row of search filters. Each element pairs a SearchFilter with its
 * label. The chip shows as selected when its filter equals selectedFilter, and a click passes that
 * filter to onFilterChange. Change bits for scope and index decide whether the chip is rebuilt or
 * skipped when the composer allows skipping.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.viewmodel.SearchFilter

internal class SearchScreenFilterChipItem(
    private val items: List<*>,
    private val selectedFilter: SearchFilter,
    private val onFilterChange: (SearchFilter) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
      var dirty = changed
      // Scope bits are 0x04 if the composer saw a change and 0x02 if not. Index uses 0x20 and 0x10
      // in the same way.
      if ((changed and 0x06) == 0) {
        dirty = dirty or
            if (composer.changed(scope)) 0x04
            else 0x02
      }
      if ((changed and 0x30) == 0) {
        dirty = dirty or
            if (composer.changed(index)) 0x20
            else 0x10
      }
      // Skip only when neither scope nor index changed and the composer allows skipping.
      if ((dirty and 0x93) != 0x92 || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Elements must be Pair instances. Because of type erasure, this cast does not check the
        // pair's SearchFilter and String types.
        val entry = items[index] as Pair<SearchFilter, String>
        composer.startReplaceGroup(-1482949643)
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
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
}
