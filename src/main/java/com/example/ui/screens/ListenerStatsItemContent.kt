/*
 * Renders one ranked row of a listener-statistics track list inside a lazy list, with a
 * fixed-width rank column beside a shared track row. The class is itself a composable item lambda,
 * so the lazy list supplies the scope and index. Each call reads the track at that index from
 * items and passes down callbacks bound to that track. Tapping the row starts playback with
 * stats.topTracks as the queue.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.TrackEntity
import com.example.ui.components.TrackRowItem
import com.example.ui.theme.CoolMist
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SkyGlow
import com.example.ui.viewmodel.ListenerStatsUiState

internal class ListenerStatsItemContent(
    private val items: List<TrackEntity>,
    private val currentTrackId: String?,
    private val downloadedTrackIds: Set<String>,
    private val activeDownloads: Map<String, Float>,
    private val isPlaying: Boolean,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val stats: ListenerStatsUiState,
    private val onToggleFavorite: (TrackEntity) -> Unit,
    private val onAddToPlaylist: (TrackEntity) -> Unit,
    private val onPlayNext: (TrackEntity) -> Unit,
    private val onDownloadTrack: (TrackEntity) -> Unit,
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val onShareTrack: (TrackEntity) -> Unit,
    private val onOpenArtist: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes items directly, so the lazy list's item count must not exceed items.size or this
        // throws IndexOutOfBoundsException.
        val track = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rank number and play count column
            Column(
                modifier = Modifier.width(34.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Rank is one-based and zero-padded to two digits: index 0 shows "01", index 9
                // shows "10" and index 120 shows "121". The first three ranks use LuminousCyan and
                // the rest use CoolMist.
                Text(
                    text = String.format("%02d", index + 1),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                    ),
                    color = if (index < 3) LuminousCyan else CoolMist,
                )
                // Play count with an x suffix, so a playCount of 7 shows "7x".
                Text(
                    text = "${track.playCount}x",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    color = SkyGlow,
                )
            }
            // weight(1f) gives the track row all the width left after the 34 dp rank column and
            // the row's 16 dp and 4 dp padding.
            Box(
                Modifier.weight(1f),
            ) {
                // Each callback is wrapped in remember, keyed on the callback and the track, so
                // the lambda instance stays the same across recompositions until one of those
                // changes. onClick also keys on stats because it captures stats.topTracks. A track
                // counts as downloaded if its id is in downloadedTrackIds or its own offline flag
                // is set. downloadProgress is null when activeDownloads has no entry for its id.
                TrackRowItem(
                    track = track,
                    isCurrent = currentTrackId == track.id,
                    isPlaying = isPlaying,
                    onPlay = remember(onPlayTrack, track, stats) {
                        { onPlayTrack(track, stats.topTracks) }
                    },
                    onToggleFavorite = remember(onToggleFavorite, track) {
                        { onToggleFavorite(track) }
                    },
                    onAddToPlaylist = remember(onAddToPlaylist, track) {
                        { onAddToPlaylist(track) }
                    },
                    onPlayNext = remember(onPlayNext, track) {
                        { onPlayNext(track) }
                    },
                    isDownloaded = downloadedTrackIds.contains(track.id) || track.isDownloadedOffline,
                    downloadProgress = activeDownloads[track.id],
                    onDownload = remember(onDownloadTrack, track) {
                        { onDownloadTrack(track) }
                    },
                    onRemoveDownload = remember(onRemoveDownload, track) {
                        { onRemoveDownload(track) }
                    },
                    onShare = remember(onShareTrack, track) {
                        { onShareTrack(track) }
                    },
                    onOpenArtist = remember(onOpenArtist) {
                        { artistName: String -> onOpenArtist(artistName) }
                    },
                )
            }
        }
    }
}
