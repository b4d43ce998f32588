/*
 * Renders one track row of a lazy list from its index. The playing, downloaded and progress state
 * of each track comes from snapshots fixed when the object is built. Each row callback captures
 * only its own track. A click plays that track with resolvedTracks as the queue, not items.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.TrackEntity

private class TrackItemContent(
    private val items: List<TrackEntity>,
    private val currentTrackId: String?,
    private val downloadedTrackIds: Set<String>,
    private val activeDownloads: Map<String, Float>,
    private val isPlaying: Boolean,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val resolvedTracks: List<TrackEntity>,
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val onPlayNext: (TrackEntity) -> Unit,
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val onShareTrack: (TrackEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Only one row matches the current track; a null currentTrackId marks no row.
        val isActive = currentTrackId == track.id
        // Either the session's download set or the track's own offline flag counts as downloaded.
        val isDownloaded = downloadedTrackIds.contains(track.id) || track.isDownloadedOffline
        // Null when the track has no active download, otherwise its stored progress value.
        val progress = activeDownloads[track.id]
        // Every row receives the same isPlaying flag, so it describes the player, not this track.
        com.example.ui.components.TrackRowItem(
            track = track,
            isCurrent = isActive,
            isPlaying = isPlaying,
            onPlay = { onPlayTrack(track, resolvedTracks) },
            onToggleFavorite = { onToggleFavorite(track) },
            onAddToPlaylist = { onAddToPlaylist(track) },
            onPlayNext = { onPlayNext(track) },
            isDownloaded = isDownloaded,
            downloadProgress = progress,
            onDownload = { onDownloadTrack(track) },
            onRemoveDownload = { onRemoveDownload(track) },
            onShare = { onShareTrack(track) },
            modifier = Modifier.padding(horizontal = 8.dp)
        )
    }
}
