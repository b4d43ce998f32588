/*
 * Builds the per-index content lambda for a lazy list of track rows. Each call looks up the track
 * by index and derives its current, downloaded and in-progress state from the shared id set and
 * map. Each row callback is wrapped in an action object held by remember, so a row keeps the same
 * callback instances across recompositions until a key changes.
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

internal fun TrackRowItemContent(
    items: List<TrackEntity>,
    currentTrackId: String?,
    downloadedTrackIds: Set<String>,
    activeDownloads: Map<String, Float>,
    isPlaying: Boolean,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    previewTracks: List<TrackEntity>,
    onToggleFavorite: (TrackEntity) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onDownloadTrack: (TrackEntity) -> Unit,
    onRemoveDownload: (TrackEntity) -> Unit,
    onShareTrack: (TrackEntity) -> Unit,
    onOpenArtist: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val track = items[index]
        // Only the row whose id equals currentTrackId is marked current, while isPlaying is passed
        // unchanged to every row.
        val isCurrent = currentTrackId == track.id
        // Either source is enough: a track absent from downloadedTrackIds but flagged
        // isDownloadedOffline still shows as downloaded.
        val isDownloaded = downloadedTrackIds.contains(track.id) || track.isDownloadedOffline
        // Null when the map has no entry for this track, otherwise its current progress value.
        val downloadProgress = activeDownloads[track.id]
        TrackRowItem(
            track = track,
            isCurrent = isCurrent,
            isPlaying = isPlaying,
            onPlay = remember(onPlayTrack, track, previewTracks) {
                PreviewTrackPlayAction(onPlayTrack, track, previewTracks)
            },
            onToggleFavorite = remember(onToggleFavorite, track) {
                ToggleFavoriteAction(onToggleFavorite, track)
            },
            onAddToPlaylist = remember(onAddToPlaylist, track) {
                AddToPlaylistAction(onAddToPlaylist, track)
            },
            onPlayNext = remember(onPlayNext, track) {
                PlayNextAction(onPlayNext, track)
            },
            isDownloaded = isDownloaded,
            downloadProgress = downloadProgress,
            onDownload = remember(onDownloadTrack, track) {
                DownloadTrackAction(onDownloadTrack, track)
            },
            onRemoveDownload = remember(onRemoveDownload, track) {
                RemoveDownloadAction(onRemoveDownload, track)
            },
            onShare = remember(onShareTrack, track) {
                ShareTrackAction(onShareTrack, track)
            },
            onOpenArtist = remember(onOpenArtist) {
                OpenArtistAction(onOpenArtist)
            },
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}
