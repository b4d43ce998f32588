/*
 * Combines seven upstream flows into one LibraryUiState, reading each value by its position, so
 * the array must be in the order the casts expect. On each emission the local tracks are regrouped
 * into album and artist summaries sorted by track count, then joined with the favourite and
 * recently played tracks, playlists, the status message and the download and vault counters.
 */
package com.example.ui.viewmodel

import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class LibraryStateFlow(
    private val flows: Array<Flow<Any?>>,
    private val viewModel: UpMusicViewModel,
) : Flow<LibraryUiState> {

    override suspend fun collect(collector: FlowCollector<LibraryUiState>) {
        // combine waits until every flow has emitted once, then recomputes the whole state
        // whenever any of them emits again.
        combine(*flows) { values ->
            val localTracks = values[0] as List<TrackEntity>
            val favoriteTracks = values[1] as List<TrackEntity>
            val recentlyPlayed = values[2] as List<TrackEntity>
            val playlists = values[3] as List<PlaylistWithTracks>
            val statusMessage = values[4] as String?
            val downloadedTrackIds = values[5] as Set<String>
            val vaultUsedBytes = values[6] as Long

            // groupBy keeps first-seen order and the descending sort is stable, so albums with 3,
            // 5 and 3 tracks come out as 5, 3, 3, with the two threes in their original order.
            val albumSummaries = localTracks.groupBy { it.album }
                .map { (albumName, tracksInAlbum) ->
                    val primaryArtist = tracksInAlbum.firstOrNull()?.artist ?: "Artista Desconhecido"
                    // Takes the first non-null artwork path among the group's tracks, so a cover
                    // is still found when the first track has no art.
                    val artworkPathFallback = tracksInAlbum.firstNotNullOfOrNull { it.artworkPath }
                    AlbumSummary(
                        name = albumName,
                        artist = primaryArtist,
                        artworkPath = artworkPathFallback,
                        trackCount = tracksInAlbum.size,
                        tracks = tracksInAlbum
                    )
                }
                .sortedByDescending { it.trackCount }

            val artistSummaries = localTracks.groupBy { it.artist }
                .map { (artistName, tracksByArtist) ->
                    val trackCount = tracksByArtist.size
                    val artworkPathFallback = tracksByArtist.firstNotNullOfOrNull { it.artworkPath }
                    ArtistSummary(
                        name = artistName,
                        trackCount = trackCount,
                        artworkPath = artworkPathFallback,
                        tracks = tracksByArtist
                    )
                }
                .sortedByDescending { it.trackCount }

            LibraryUiState(
                tracks = localTracks,
                favoriteTracks = favoriteTracks,
                recentlyPlayed = recentlyPlayed,
                playlists = playlists,
                albums = albumSummaries,
                artists = artistSummaries,
                downloadedCount = downloadedTrackIds.size,
                vaultUsedBytes = vaultUsedBytes,
                vaultMaxBytes = viewModel.repository.vaultMaxBytes,
                statusMessage = statusMessage
            )
        }.collect(collector)
    }
}
