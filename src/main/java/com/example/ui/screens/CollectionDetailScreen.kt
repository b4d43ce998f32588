/*
 * Renders the detail page for a track collection as a single lazy list. The list holds a gradient
 * header with artwork, a label, the title, the artist and the play and shuffle buttons, followed
 * by one TrackRow per track or an empty-state message. The composable keeps no track data. Every
 * user action goes up through a callback, bound either to one track or to the whole list. Its only
 * local state is the flag for the clear-downloads confirmation dialog, which is drawn after the
 * list. The kind parameter picks the header label, the storage line, the top-right action and
 * whether row actions are enabled.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackArtwork
import com.example.ui.components.formatStorageBytes
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SapphireCanvas
import com.example.ui.theme.SkyGlow

/**
 * Tracks are shown in the given order, and that same list is what play, shuffle and row taps pass
 * on. Tracks missing from progressById get a null download progress, and tracks missing from
 * selectedIds render unselected. totalBytes is only read for DOWNLOADS. When both onMoreActions
 * and onClearDownloads are given, only the more-actions button appears. bottomInset is added to a
 * fixed 20 dp of bottom padding.
 */
@Composable
fun CollectionDetailScreen(
    kind: CollectionKind,
    title: String,
    artistName: String?,
    artworkPath: String? = null,
    isRefreshing: Boolean = false,
    tracks: List<TrackEntity>,
    currentTrackId: String?,
    isSelectionMode: Boolean,
    selectedIds: Set<String> = emptySet(),
    progressById: Map<String, Float> = emptyMap(),
    totalBytes: Long = 0L,
    onBack: () -> Unit,
    onPlayAll: (List<TrackEntity>, Boolean) -> Unit,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onDownload: (TrackEntity) -> Unit = {},
    onRemove: (TrackEntity) -> Unit = {},
    onShare: (TrackEntity) -> Unit = {},
    onOpenArtist: ((String) -> Unit)? = null,
    onClearDownloads: (() -> Unit)? = null,
    onTrackMore: ((TrackEntity) -> Unit)?,
    onMoreActions: (() -> Unit)?,
    bottomInset: Dp,
    modifier: Modifier = Modifier
) {
    // The flag is kept by remember, so it survives recomposition but is reset if the composable
    // leaves the composition. Only the DOWNLOADS delete-sweep button sets it to true, and every
    // dialog exit sets it back to false.
    var showClearDialog by remember { mutableStateOf(false) }
    // Without an explicit cover, use the first track that has artwork
    val artwork = artworkPath ?: tracks.firstNotNullOfOrNull { it.artworkPath }
    val totalDuration = tracks.sumOf { it.durationMs }

    // The bottom padding lets the last row scroll clear of anything overlaying the bottom edge.
    // For example, an inset of 56 dp gives 76 dp of padding. The header is an ordinary list item,
    // so it scrolls away with the tracks.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("collection_detail_screen"),
        contentPadding = PaddingValues(bottom = bottomInset + 20.dp)
    ) {
        // The whole header is one unkeyed item at the top, so it is always the first entry
        // regardless of track count.
        item {
            // The gradient runs top to bottom, from ElectricAzure at 42% alpha down to
            // SapphireCanvas, so the header fades into the screen background.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(ElectricAzure.copy(alpha = 0.42f), SapphireCanvas))
                    )
                    .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // SpaceBetween pins the back button to the left edge and whichever action the
                    // when below picks to the right. When neither branch matches, only the back
                    // button shows.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onBack, modifier = Modifier.testTag("detail_back_button")) {
                            Icon(
                                Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = stringResource(R.string.cd_back)
                            )
                        }
                        when {
                            // This branch is checked first, so a screen that supplies
                            // onMoreActions never shows the clear-downloads button, even for
                            // DOWNLOADS.
                            onMoreActions != null -> {
                                IconButton(onClick = onMoreActions) {
                                    Icon(
                                        imageVector = Icons.Rounded.MoreVert,
                                        contentDescription = stringResource(R.string.cd_more_options)
                                    )
                                }
                            }
                            // All three conditions must hold. The button does not clear anything
                            // itself; it only opens the confirmation dialog, and the actual call
                            // happens in the dialog's confirm handler.
                            kind == CollectionKind.DOWNLOADS && tracks.isNotEmpty() && onClearDownloads != null -> {
                                IconButton(onClick = { showClearDialog = true }) {
                                    Icon(
                                        imageVector = Icons.Rounded.DeleteSweep,
                                        contentDescription = stringResource(R.string.dialog_clear_downloads_title)
                                    )
                                }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The artwork can be null when no cover path was passed and no track
                        // carries one. The title is passed too, alongside a null path.
                        TrackArtwork(
                            artworkPath = artwork,
                            title = title,
                            size = 118.dp,
                            shape = RoundedCornerShape(18.dp)
                        )
                        Spacer(Modifier.width(16.dp))
                        // The weight gives the text column whatever width remains after the 118 dp
                        // artwork and the 16 dp spacer, so long titles wrap or ellipsize instead
                        // of pushing past the edge.
                        Column(Modifier.weight(1f)) {
                            // Because this when is used as a value, it must cover every
                            // CollectionKind. Adding a new kind will not compile until it gets a
                            // label here.
                            val eyebrow = when (kind) {
                                CollectionKind.PLAYLIST -> "PLAYLIST"
                                CollectionKind.ALBUM -> "CATÁLOGO"
                                CollectionKind.FAVORITES -> "FAVORITAS"
                                CollectionKind.DOWNLOADS -> "OFFLINE"
                                CollectionKind.ALL_TRACKS -> "BIBLIOTECA"
                            }
                            Text(eyebrow, color = LuminousCyan, style = MaterialTheme.typography.labelSmall)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                title,
                                style = MaterialTheme.typography.headlineMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The artist line is skipped entirely for null or blank names. Inside
                            // the block artistName is smart-cast to non-null, which lets it go
                            // straight to onOpenArtist and Text.
                            if (!artistName.isNullOrBlank()) {
                                // Only albums with an artist callback get the tappable row. Every
                                // other kind, or an album without the callback, shows plain text
                                // of up to two lines.
                                if (kind == CollectionKind.ALBUM && onOpenArtist != null) {
                                    // Clip comes before clickable so the touch ripple follows the
                                    // 8 dp rounded corners. The padding after clickable enlarges
                                    // the visual area inside the tappable region.
                                    Row(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable { onOpenArtist(artistName) }
                                            .padding(vertical = 2.dp)
                                            .testTag("collection_open_artist"),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            imageVector = Icons.Rounded.Person,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                            tint = LuminousCyan
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        // The weight lets a long artist name ellipsize on one line
                                        // while keeping room for the trailing chevron icon.
                                        Text(
                                            artistName,
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                                            color = SkyGlow,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        Icon(
                                            imageVector = Icons.Rounded.ChevronRight,
                                            contentDescription = stringResource(R.string.cd_open_artist),
                                            modifier = Modifier.size(18.dp),
                                            tint = SkyGlow
                                        )
                                    }
                                } else {
                                    Text(
                                        artistName,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            // For DOWNLOADS the line shows the formatted totalBytes next to fixed
                            // text; nothing here compares the two values. All other kinds show a
                            // fixed line that does not depend on the tracks.
                            val storageLine = if (kind == CollectionKind.DOWNLOADS) {
                                "Armazenamento offline • ${formatStorageBytes(totalBytes)} / 1 GB"
                            } else {
                                "Áudio em alta definição • Up Music"
                            }
                            Text(storageLine, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // Both buttons take weight 1, so they split the row width equally around the
                    // 10 dp gap.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Play and shuffle call the same callback with the full list. The second
                        // argument is false here and true for the shuffle button. Both are
                        // disabled on an empty list, so onPlayAll never receives an empty list
                        // from this screen.
                        Button(
                            onClick = { onPlayAll(tracks, false) },
                            modifier = Modifier.weight(1f).testTag("detail_play_all"),
                            enabled = tracks.isNotEmpty(),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(ElectricAzure, Color.White),
                            content = {
                                Icon(
                                    Icons.Rounded.PlayArrow,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Tocar")
                            }
                        )
                        OutlinedButton(
                            onClick = { onPlayAll(tracks, true) },
                            modifier = Modifier.weight(1f).testTag("detail_shuffle_all"),
                            enabled = tracks.isNotEmpty(),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                            content = {
                                Icon(
                                    Icons.Rounded.Shuffle,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Aleatório")
                            }
                        )
                    }
                }
            }
        }
        // With no tracks, a single centered message replaces the rows. The header buttons are
        // already disabled, and the clear-downloads button is hidden.
        if (tracks.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "Esta lista ainda está vazia.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            // Rows are keyed by track id so scroll position and row state follow a track when the
            // list changes; LazyColumn requires these keys to be unique. The index is the position
            // of the first track with that id, so the third track gets 2. onArtistClick stays null
            // without a callback or with a blank artist name, and onMoreClick is null when
            // onTrackMore is. Selection mode disables context actions, and DOWNLOADS turns row
            // actions off. A tap plays that track with the whole list as its queue.
            items(
                items = tracks,
                key = { it.id },
                contentType = { "track_row" }
            ) { track ->
                TrackRow(
                    track = track,
                    index = tracks.indexOfFirst { it.id == track.id },
                    selected = selectedIds.contains(track.id),
                    isActive = track.id == currentTrackId,
                    downloadProgress = progressById[track.id],
                    onArtistClick = onOpenArtist?.takeIf { !track.artist.isNullOrBlank() }?.let { open -> { open(track.artist) } },
                    onMoreClick = onTrackMore?.let { menu -> { menu(track) } },
                    onClick = { onPlayTrack(track, tracks) },
                    onToggleFavorite = { onToggleFavorite(track) },
                    disableContextActions = isSelectionMode,
                    actionsEnabled = kind != CollectionKind.DOWNLOADS,
                    onDownload = { onDownload(track) },
                    onRemoveDownload = { onRemove(track) },
                    onShare = { onShare(track) },
                    onAddToPlaylist = { onAddToPlaylist(track) },
                    onPlayNext = { onPlayNext(track) }
                )
            }
        }
    }

    // The dialog sits outside the LazyColumn, so it does not scroll with the list. The callback is
    // checked again here because the flag alone does not prove that onClearDownloads is present.
    if (showClearDialog && onClearDownloads != null) {
        // Confirm closes the dialog before calling onClearDownloads, so the dialog is gone even if
        // clearing triggers recomposition. Cancel and outside-dismiss only reset the flag.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text(stringResource(R.string.dialog_clear_downloads_title)) },
            text = { Text(stringResource(R.string.dialog_clear_downloads_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        onClearDownloads()
                    }
                ) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            containerColor = ElevatedCobaltSurface,
            titleContentColor = IceWhite,
            textContentColor = CoolMist
        )
    }
}
