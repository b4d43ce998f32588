/*
 * Combines seven upstream flows into one LibraryUiState, reading each value by its position, so
 * the array must be in the order the casts expect. On each emission the local tracks are regrouped
 * into album and artist summaries sorted by track count, then joined with vault and tidal tracks,
 * playlists and session counters.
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
            val vaultTracks = values[1] as List<TrackEntity>
            val tidalTracks = values[2] as List<TrackEntity>
            val playlists = values[3] as List<PlaylistWithTracks>
            val activePlaylistId = values[4] as String?
            val sessionTotalIds = values[5] as Set<String>
            val sessionDocId = values[6] as Long

            // groupBy keeps first-seen order and the descending sort is stable, so albums with 3,
            // 5 and 3 tracks come out as 5, 3, 3, with the two threes in their original order.
            val albumSummaries = localTracks.groupBy { it.album }
                .map { (albumName, tracksInAlbum) ->
                    val primaryArtist = tracksInAlbum.firstOrNull()?.artist ?: "Artista Desconhecido"
                    // Takes the first non-null artwork path among the group's tracks, so a cover
                    // is still found when the first track has no art.
                    val artworkPathFallback = tracksInAlbum.firstNotNullOfOrNull { it.artworkPath }
                    AlbumSummary(
                        albumTitle = albumName,
                        artistName = primaryArtist,
                        coverArtworkPath = artworkPathFallback,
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
                        artistName = artistName,
                        trackCount = trackCount,
                        coverArtworkPath = artworkPathFallback,
                        tracks = tracksByArtist
                    )
                }
                .sortedByDescending { it.trackCount }

            LibraryUiState(
                localTracks = localTracks,
                vaultTracks = vaultTracks,
                tidalTracks = tidalTracks,
                playlists = playlists,
                albums = albumSummaries,
                artists = artistSummaries,
                sessionDecryptedCount = sessionTotalIds.size,
                sessionDocIdDecrypted = sessionDocId,
                vaultSizeLimit = viewModel.repository.vaultMaxBytes,
                activePlaylistId = activePlaylistId
            )
        }.collect(collector)
    }
}
