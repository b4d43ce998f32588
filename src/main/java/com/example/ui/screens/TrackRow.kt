/*
 * Two track rows built on the shared TrackRowItem: TrackRow for the collection detail list and
 * TrackUiListItem, a ranked row with its rank and play count before the track, for the listener
 * stats. Neither keeps state; every action goes out through its callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackRowItem
import com.example.ui.theme.CoolMist
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SkyGlow
import com.example.ui.theme.frostBlueContainer

/**
 * A collection row. The active track is the current one and shows the playing bars. A selected
 * row is tinted. The artist entry and the per-track "more" entry are offered only while actions
 * are enabled and no selection is running; index is the row's position, used in its test tag.
 */
@Composable
fun TrackRow(
    track: TrackEntity,
    index: Int,
    selected: Boolean,
    isActive: Boolean,
    downloadProgress: Float?,
    onArtistClick: (() -> Unit)?,
    onMoreClick: (() -> Unit)?,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    disableContextActions: Boolean,
    actionsEnabled: Boolean,
    onDownload: () -> Unit,
    onRemoveDownload: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onPlayNext: () -> Unit,
) {
    val contextEnabled = actionsEnabled && !disableContextActions
    TrackRowItem(
        track = track,
        isCurrent = isActive,
        isPlaying = isActive,
        onPlay = onClick,
        onToggleFavorite = onToggleFavorite,
        onAddToPlaylist = onAddToPlaylist,
        onPlayNext = onPlayNext,
        isDownloaded = track.isDownloadedOffline,
        downloadProgress = downloadProgress,
        onDownload = onDownload,
        onRemoveDownload = onRemoveDownload,
        onShare = onShare,
        onOpenArtist = onArtistClick?.takeIf { contextEnabled }?.let { open -> { _: String -> open() } },
        onRemoveFromCollection = onMoreClick?.takeIf { contextEnabled },
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) frostBlueContainer.copy(alpha = 0.35f) else Color.Transparent)
            .testTag("detail_track_$index"),
    )
}

/**
 * A ranked row: leadingLabel (for example "#3") and the play count sit in a 34 dp column before
 * the track, and secondaryText takes the artist line. The ring shows downloadFraction while a
 * download runs; downloadProgress, 1 once downloaded, is the overall value the caller also has.
 */
@Composable
fun TrackUiListItem(
    modifier: Modifier = Modifier,
    track: TrackEntity,
    secondaryText: String,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isDownloaded: Boolean,
    downloadFraction: Float?,
    downloadProgress: Float?,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToQueue: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onRemoveDownload: () -> Unit,
    onFindArtist: () -> Unit,
    onShare: () -> Unit,
    playCount: Int,
    leadingLabel: String,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.width(34.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = leadingLabel,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold),
                color = if (isCurrent) LuminousCyan else CoolMist,
            )
            Text(
                text = "${playCount}x",
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                color = SkyGlow,
            )
        }
        Box(Modifier.weight(1f)) {
            // The shared row draws the track's artist as its second line, so a copy carrying the
            // secondary text stands in for the track there; every callback still gets this track.
            TrackRowItem(
                track = track.copy(artist = secondaryText),
                isCurrent = isCurrent,
                isPlaying = isPlaying,
                onPlay = onClick,
                onToggleFavorite = onToggleFavorite,
                onAddToPlaylist = onAddToPlaylist,
                onPlayNext = onAddToQueue,
                isDownloaded = isDownloaded,
                downloadProgress = downloadFraction ?: downloadProgress?.takeIf { !isDownloaded },
                onDownload = onDownload,
                onRemoveDownload = onRemoveDownload,
                onShare = onShare,
                onOpenArtist = { onFindArtist() },
            )
        }
    }
}
