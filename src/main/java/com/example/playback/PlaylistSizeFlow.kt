/*
 * A cold flow that emits the row count of every list from its source; equal consecutive counts are
 * still passed on.
 */
package com.example.playback

import com.example.data.local.PlaylistSummaryRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistSizeFlow(
    private val source: Flow<List<PlaylistSummaryRow>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(PlaylistSizeCollector(collector))
    }
}
