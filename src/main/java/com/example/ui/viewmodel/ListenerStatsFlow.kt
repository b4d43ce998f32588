/*
 * Merges eight statistics flows into a ListenerStatsUiState, picking each input by its index in
 * the array, so the caller's ordering must match the casts. The result is rebuilt whenever any
 * source emits, once all of them have produced a value.
 */
package com.example.ui.viewmodel

import com.example.data.local.TopArtistStatRow
import com.example.data.local.TopGenreStatRow
import com.example.data.local.TrackEntity
import com.example.data.stats.ListeningTimeStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class ListenerStatsFlow(
    private val flows: Array<Flow<Any?>>,
) : Flow<ListenerStatsUiState> {

    override suspend fun collect(collector: FlowCollector<ListenerStatsUiState>) {
        // Each collector starts its own combine, so the sources are collected anew for every
        // subscriber.
        combine(*flows) { values ->
            val timeStats = values[0] as ListeningTimeStats
            val totalPlays = values[1] as Int
            val favoriteCount = values[2] as Int
            // Only the number of ids is used, as the count of downloaded tracks.
            val downloadedIds = values[3] as Set<String>
            val topArtists = values[4] as List<TopArtistStatRow>
            val topGenres = values[5] as List<TopGenreStatRow>
            val mostPlayedTracks = values[6] as List<TrackEntity>
            val recentlyPlayed = values[7] as List<TrackEntity>

            ListenerStatsUiState(
                totalListeningSeconds = timeStats.totalListeningSeconds,
                // The larger of the stored play count and the recorded play events
                totalPlays = maxOf(totalPlays, timeStats.totalPlayEvents.toInt()),
                activeDaysStreak = timeStats.activeDaysStreak,
                favoriteCount = favoriteCount,
                downloadedCount = downloadedIds.size,
                topArtists = topArtists,
                topGenres = topGenres,
                mostPlayedTracks = mostPlayedTracks,
                recentlyPlayed = recentlyPlayed,
                // The top-track rows read each track's count from this map, keyed by track id.
                topTrackPlayCounts = mostPlayedTracks.associate { it.id to it.playCount }
            )
        }.collect(collector)
    }
}
