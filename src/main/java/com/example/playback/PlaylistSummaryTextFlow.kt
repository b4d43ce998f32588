/*
 * A cold flow: each collection collects the row-list source and re-emits every list as text lines.
 */
package com.example.playback

import com.example.data.local.PlaylistSummaryRow
import kotlinx.coroutines.flow.Flow

internal class PlaylistSummaryTextFlow(
    private val source: Flow<List<PlaylistSummaryRow>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        source.collect(PlaylistSummaryTextCollector(collector))
    }
}
