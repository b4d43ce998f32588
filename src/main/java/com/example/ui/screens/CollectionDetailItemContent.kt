/*
 * Renders one row of a collection's track list as a lazy-list item, using the index the list
 * passes in. Each row looks up its track in items and compares it with currentTrackId. The track
 * counts as downloaded when its id is in downloadedTrackIds or the track itself is flagged
 * offline, and any in-progress fraction comes from activeDownloads. Row actions call the supplied
 * callbacks with that track, and playing passes the whole tracks list as the queue. The label for
 * the remove action depends on kind.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackRowItem
import com.example.ui.navigation.CollectionKind

class CollectionDetailItemContent(private val items: List<TrackEntity>,
    private val currentTrackId: String?,
    private val downloadedTrackIds: Set<String>,
    private val activeDownloads: Map<String, Float>,
    private val onOpenArtist: ((String) -> Unit)?,
    private val onRemoveFromCollection: ((TrackEntity) -> Unit)?,
    private val kind: CollectionKind,
    private val isPlaying: Boolean,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val tracks: List<TrackEntity>,
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val onPlayNext: (TrackEntity) -> Unit,
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val onShareTrack: (TrackEntity) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Optional callbacks that are null stay null, so TrackRowItem receives no artist or remove
     * handler instead of one that does nothing.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val track = items[index]
        val isActive = track.id == currentTrackId
        val downloaded = track.id in downloadedTrackIds || track.isDownloadedOffline
        val progress = activeDownloads[track.id]
        TrackRowItem(track = track, isCurrent = isActive, isPlaying = isPlaying, onPlay = { onPlayTrack(track, tracks) }, onToggleFavorite = { onToggleFavorite(track) }, onAddToPlaylist = { onAddToPlaylist(track) }, onPlayNext = { onPlayNext(track) }, isDownloaded = downloaded, downloadProgress = progress, onDownload = { onDownloadTrack(track) }, onRemoveDownload = { onRemoveDownload(track) }, onShare = { onShareTrack(track) }, onOpenArtist = onOpenArtist?.let { open ->
            { open(track.artist) }
        }, onRemoveFromCollection = onRemoveFromCollection?.let { action ->
            { action(track) }
        }, removeFromCollectionLabel = when (kind) {
            // Playlists use a fixed literal label, while the other kinds read string resources,
            // which is why this when runs inside the composable body.
            CollectionKind.PLAYLIST -> {
                "Remover da playlist"
            }
            CollectionKind.DOWNLOADS -> {
                androidx.compose.ui.res.stringResource(R.string.action_remove_download)
            }
            else -> {
                // Every other kind falls back to the generic remove-track label, so a label is
                // always computed, even when onRemoveFromCollection is null.
                androidx.compose.ui.res.stringResource(R.string.action_remove_track)
            }
        }, modifier = Modifier.padding(horizontal = 8.dp))
    }

    // A composable item lambda is compiled to a Function4 taking the composer and change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
    }
}
