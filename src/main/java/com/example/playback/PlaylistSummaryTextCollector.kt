/*
 * Forwards each list of playlist summary rows downstream as one text line per row.
 */
package com.example.playback

import com.example.data.local.PlaylistSummaryRow

internal class PlaylistSummaryTextCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<String>>,
) : kotlinx.coroutines.flow.FlowCollector<List<PlaylistSummaryRow>> {
    override suspend fun emit(value: List<PlaylistSummaryRow>) {
        // A row with id 7, 3 tracks and the name Road becomes "7:3:Road".
        collector.emit(value.map { "${it.id}:${it.trackCount}:${it.name}" })
    }
}
