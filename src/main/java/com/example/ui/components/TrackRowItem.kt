/*
 * One track in a list: artwork, cleaned title and artist, a heart, the offline status and an
 * overflow menu. The row keeps only the menu's open state; every action goes out through its
 * callback. The current track is tinted and its title turns SkyGlow; its artwork shows the
 * equalizer bars while playback runs. downloadProgress is null when no download runs, below zero
 * while its size is unknown, and otherwise the share done from 0 to 1. The artist line, the view
 * artist entry and the remove entry appear only when their callbacks are given.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.ui.theme.coolMist
import com.example.ui.theme.frostBlueContainer
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.mintPulse
import com.example.ui.theme.skyGlow

/**
 * Draws the row only from `track` and the flags the caller passes. The row reads no player or
 * download state of its own, so `isCurrent`, `isPlaying`, `isDownloaded` and `downloadProgress`
 * must be kept in step by the caller. Taps go to four places: the row calls `onPlay`, the artist
 * line (when given) opens the artist, the heart toggles the favourite, and the overflow button
 * opens the menu.
 */
@Composable
fun TrackRowItem(
    track: TrackEntity,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onPlayNext: () -> Unit,
    isDownloaded: Boolean,
    downloadProgress: Float?,
    onDownload: () -> Unit,
    onRemoveDownload: () -> Unit,
    onShare: () -> Unit,
    onOpenArtist: ((String) -> Unit)? = null,
    onRemoveFromCollection: (() -> Unit)? = null,
    removeFromCollectionLabel: String? = null,
    modifier: Modifier = Modifier
) {
    // Keyed by the raw title, so `formatDisplayTitle` reruns only when `track.title` changes. The
    // same formatted text feeds both the title line and the artwork initials, so the two always
    // match.
    val title = remember(track.title) { formatDisplayTitle(track.title) }
    // Plain `remember`, not saved, so a row that leaves composition or is recreated comes back
    // with its menu closed.
    var menuOpen by remember { mutableStateOf(false) }
    // Modifier order matters. The clip comes before the tint, so the current-track tint follows
    // the 12dp corners. The click comes before the padding, so the padded margin is tappable too.
    // There is no end padding, so the overflow button sits at the edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) frostBlueContainer.copy(alpha = 0.5f) else Color.Transparent)
            .clickable(onClick = onPlay)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bars need both flags: a paused current track is tinted but shows no bars, and a
        // non-current track never shows them. The content description is the fixed album-art
        // label, not the title.
        TrackArtwork(
            artworkPath = track.artworkPath,
            title = title,
            size = 44.dp,
            isPlaying = isCurrent && isPlaying,
            contentDescription = stringResource(R.string.cd_album_art)
        )
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` gives the text column all the width left after the artwork and the
        // fixed-size icons. A long title or artist is ellipsized instead of pushing the buttons
        // out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = if (isCurrent) skyGlow else iceWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The label is read here, in composition, because `stringResource` cannot be called
            // inside the click lambda.
            val openArtistLabel = stringResource(R.string.cd_open_artist)
            // The artist text is always shown. With `onOpenArtist` it becomes its own click target
            // and takes the tap, so tapping the artist opens the artist instead of playing the
            // track. Without it, a tap on the artist falls through to the row's `onPlay`.
            Text(
                text = track.artist,
                style = MaterialTheme.typography.bodySmall,
                color = coolMist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = if (onOpenArtist == null) Modifier else
                    Modifier.clickable(onClickLabel = openArtistLabel) { onOpenArtist(track.artist) }
            )
        }
        // The heart's icon and tint both come from `track.isFavorite`. The row keeps no local
        // copy, so the heart changes only when the caller passes a track with the flag updated.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (track.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = stringResource(R.string.cd_favorite),
                tint = if (track.isFavorite) luminousCyan else coolMist
            )
        }
        // A running download shows its ring (spinning while the size is unknown); a finished
        // one shows a mint check.
        if (downloadProgress != null) {
            // Read in composition for the same reason as the artist label: the `semantics` block
            // cannot call `stringResource`.
            val downloadingLabel = stringResource(R.string.cd_downloading_offline)
            val ringModifier = Modifier.size(18.dp).semantics { contentDescription = downloadingLabel }
            // A negative value picks the spinning ring. For example, -1f spins, while 0.3f falls
            // through to the determinate ring filled to 30%.
            if (downloadProgress < 0f) {
                CircularProgressIndicator(ringModifier, color = luminousCyan, strokeWidth = 2.dp)
            } else {
                // The lambda form reads the progress when drawing, so the ring follows each new
                // value the caller passes.
                CircularProgressIndicator({ downloadProgress }, ringModifier, color = luminousCyan, strokeWidth = 2.dp)
            }
        } else if (isDownloaded) {
            // Reached only when no download is running. A non-null `downloadProgress` takes
            // precedence over `isDownloaded`, so a track being downloaded again shows the ring,
            // not the check.
            Icon(
                Icons.Rounded.DownloadDone,
                contentDescription = stringResource(R.string.cd_downloaded_offline),
                tint = mintPulse,
                modifier = Modifier.size(18.dp)
            )
        }
        // The `Box` anchors the `DropdownMenu` to the overflow button, so the menu opens beside it
        // rather than at the row's start.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Rounded.MoreVert, stringResource(R.string.cd_more_options), tint = coolMist)
            }
            // Tapping outside the menu or pressing back only closes it; no action runs.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each entry closes the menu before it runs its action.
                @Composable
                fun entry(label: String, action: () -> Unit) =
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                entry(stringResource(R.string.action_add_to_playlist), onAddToPlaylist)
                entry(stringResource(R.string.action_play_next), onPlayNext)
                // Three cases: a downloaded track offers removal; a track with no download running
                // offers a download; while a download runs neither entry appears, so this menu
                // cannot start a second one.
                if (isDownloaded) {
                    entry(stringResource(R.string.action_remove_download), onRemoveDownload)
                } else if (downloadProgress == null) {
                    entry(stringResource(R.string.action_download_offline), onDownload)
                }
                // Share is offered for every track, whatever its download state.
                entry(stringResource(R.string.action_share_card), onShare)
                if (onOpenArtist != null) {
                    // Passes the same `track.artist` value as a tap on the artist line.
                    entry(stringResource(R.string.action_view_artist)) { onOpenArtist(track.artist) }
                }
                if (onRemoveFromCollection != null) {
                    // The caller's label replaces the default text. Without
                    // `onRemoveFromCollection` the entry is hidden even if a label is given.
                    entry(removeFromCollectionLabel ?: stringResource(R.string.action_remove_track), onRemoveFromCollection)
                }
            }
        }
    }
}
