/*
 * Renders one search result row for a lazy list. It looks up the track at the given index, works
 * out its playing, downloaded and progress state from the shared ID set and map, and passes this
 * state to TrackRowItem together with per-track callbacks. Each callback is wrapped in remember,
 * keyed on the track and the handler it calls, so a row keeps the same lambda instances across
 * recompositions until one of those changes. Playing a track and opening an artist both call
 * onRecordHistory before the real handler.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackRowItem

internal class SearchScreenItemContent(
    private val items: List<TrackEntity>,
    private val currentTrackId: String?,
    private val downloadedTrackIds: Set<String>,
    private val activeDownloads: Map<String, Float>,
    private val isPlaying: Boolean,
    private val onRecordHistory: () -> Unit,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val matchingTracks: List<TrackEntity>,
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val onPlayNext: (TrackEntity) -> Unit,
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val onShareTrack: (TrackEntity) -> Unit,
    private val onOpenArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside that range throws instead of drawing
        // an empty row.
        val track = items[index]
        val isPlayingThis = currentTrackId == track.id
        // Either source alone is enough to mark the track as downloaded.
        val isDownloaded = downloadedTrackIds.contains(track.id) || track.isDownloadedOffline
        // This is null when the track has no active download; otherwise it is the Float progress
        // value stored in activeDownloads.
        val downloadProgress = activeDownloads[track.id]
        val modifier = Modifier.padding(horizontal = 8.dp)
        // History is recorded first, then the tapped track is passed to onPlayTrack together with
        // matchingTracks, the list it was chosen from.
        val onPlay = remember(onRecordHistory, onPlayTrack, track, matchingTracks) {
            {
                onRecordHistory()
                onPlayTrack(track, matchingTracks)
            }
        }
        val onFavoriteClick = remember(onToggleFavorite, track) { { onToggleFavorite(track) } }
        val onAddToPlaylistClick = remember(onAddToPlaylist, track) { { onAddToPlaylist(track) } }
        val onPlayNextClick = remember(onPlayNext, track) { { onPlayNext(track) } }
        val onDownloadClick = remember(onDownloadTrack, track) { { onDownloadTrack(track) } }
        val onRemoveDownloadClick = remember(onRemoveDownload, track) { { onRemoveDownload(track) } }
        val onShare = remember(onShareTrack, track) { { onShareTrack(track) } }
        // This is keyed only on the two handlers and not on the track, because the artist name
        // arrives as the lambda argument.
        val onArtistClick = remember(onRecordHistory, onOpenArtist) {
            { artist: String ->
                onRecordHistory()
                onOpenArtist(artist)
            }
        }
        TrackRowItem(
            track,
            isPlayingThis,
            isPlaying,
            onPlay,
            onFavoriteClick,
            onAddToPlaylistClick,
            onPlayNextClick,
            isDownloaded,
            downloadProgress,
            onDownloadClick,
            onRemoveDownloadClick,
            onShare,
            onArtistClick,
            modifier = modifier,
        )
    }
}
