/*
 * Draws one library track row in a lazy list. invoke looks up the track at index i and works out
 * whether it is the current track, whether it is downloaded, and whether it has a download in
 * progress. It passes these flags and the per-track callbacks to TrackRowItem. All list data and
 * handlers are fixed when the object is built, so one instance serves every index. The play
 * callback also gets the library's track list captured at that time as the queue.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackRowItem
import com.example.ui.viewmodel.LibraryUiState

/** Item body for a track row in the library list. */
internal class TrackItemContent(
    private val items: List<TrackEntity>,
    private val currentTrackId: String?,
    private val downloadedTrackIds: Set<String>,
    private val activeDownloads: Map<String, Float>,
    private val isPlaying: Boolean,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val libraryState: LibraryUiState,
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val onPlayNext: (TrackEntity) -> Unit,
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val onShareTrack: (TrackEntity) -> Unit,
    private val onOpenArtist: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // A row is current only when its id equals currentTrackId.
        val isCurrentTrack = currentTrackId == track.id
        // A track counts as downloaded if it is known locally or flagged offline on the entity
        val isDownloadedTrack = downloadedTrackIds.contains(track.id) || track.isDownloadedOffline
        // Null means no active download for this track; any value is passed to TrackRowItem as is.
        val DlProgressRef = activeDownloads[track.id]
        // Each lambda captures this row's track, so a tap acts on the right entity. The artist
        // callback forwards whatever String the row supplies.
        TrackRowItem(track = track, isCurrent = isCurrentTrack, isPlaying = isPlaying, onPlay = { onPlayTrack(track, libraryState.tracks) }, onToggleFavorite = { onToggleFavorite(track) }, onAddToPlaylist = { onAddToPlaylist(track) }, 
                            onPlayNext = { onPlayNext(track) },
                            isDownloaded = isDownloadedTrack,
                            downloadProgress = DlProgressRef,
                            onDownload = { onDownloadTrack(track) },
                            onRemoveDownload = { onRemoveDownload(track) },
                            onShare = { onShareTrack(track) },
                            onOpenArtist = { onOpenArtist(it) }, modifier = Modifier.padding(horizontal = 8.dp)
                        )
 
    }
}
