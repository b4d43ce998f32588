/*
 * Forwards only the size of each playlist summary list downstream, so an empty list emits 0.
 */
package com.example.playback

import com.example.data.local.PlaylistSummaryRow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistSizeCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<PlaylistSummaryRow>> {
    override suspend fun emit(value: List<PlaylistSummaryRow>) {
        collector.emit(value.size)
    }
}
