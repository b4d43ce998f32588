/*
 * Draws the library screen as one scrolling list: a title row with sync and new-playlist buttons,
 * a row of tab chips, then the rows for whichever LibraryTab is selected. The screen holds no
 * state of its own. The caller passes in the selected tab, the LibraryUiState lists, the sync
 * status, the search query and the edit selection, and gets every tap back through the lambda
 * parameters. A tap therefore changes nothing on screen until the caller feeds new values in. The
 * playlists tab puts fixed cards for liked tracks, downloads with a storage bar, and all tracks
 * ahead of the playlist rows, while the other tabs hand each list element to its own row
 * composable.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.ui.components.formatStorageBytes
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MidnightAbyss
import com.example.ui.theme.MintPulse
import com.example.ui.viewmodel.LibraryTab
import com.example.ui.viewmodel.LibraryUiState

/**
 * Every value shown comes in as a parameter and every action leaves through a callback, so the
 * screen redraws only when the caller passes new state. selectedIds, downloadProgress, query and
 * isEditing are only forwarded to track rows. onEditTrack, onDeleteTrack, onShareTrack and
 * onOpenArtist default to lambdas that do nothing, so a caller that omits them gets those
 * actions with no effect. The player and download values after onOpenCollection only mark the
 * track rows, whose download entries reach onDownloadTrack and onRemoveDownload.
 */
@Composable
fun LibraryScreen(
    selectedTab: LibraryTab,
    libraryState: LibraryUiState,
    isSyncing: Boolean,
    query: String?,
    isEditing: Boolean,
    selectedIds: Set<String> = emptySet(),
    downloadProgress: Map<String, Float> = emptyMap(),
    onSelectTab: (LibraryTab) -> Unit,
    onSyncPanelClick: () -> Unit,
    onCreatePlaylistClick: () -> Unit,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onEditTrack: (TrackEntity) -> Unit = {},
    onDeleteTrack: (TrackEntity) -> Unit = {},
    onShareTrack: (TrackEntity) -> Unit = {},
    onOpenArtist: (String) -> Unit = {},
    onOpenCollection: (CollectionKind, String, String) -> Unit,
    currentTrackId: String? = null,
    isPlaying: Boolean = false,
    downloadedTrackIds: Set<String> = emptySet(),
    onDownloadTrack: (TrackEntity) -> Unit = {},
    onRemoveDownload: (TrackEntity) -> Unit = {},
    bottomInset: androidx.compose.ui.unit.Dp,
    modifier: Modifier = Modifier,
) {
    // One LazyColumn holds the header, the tabs and the tab content, so they scroll together and
    // the 14 dp spacing falls between every pair of items. The bottom padding adds 20 dp to
    // bottomInset: with an 80 dp inset, the last row can scroll up to 100 dp above the bottom
    // edge.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("library_screen"),
        contentPadding = PaddingValues(
            top = 16.dp,
            bottom = bottomInset + 20.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header item has no key and is always the first item in the list.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.library_title),
                    color = Color.White,
                    style = MaterialTheme.typography.displaySmall,
                )
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Disabled while a sync runs, so repeated taps cannot reach onSyncPanelClick
                    // until isSyncing turns false again.
                    androidx.compose.material3.IconButton(
                        onClick = onSyncPanelClick,
                        modifier = Modifier.testTag("library_sync_panel_btn"),
                        enabled = !isSyncing,
                    ) {
                        // While syncing, a small spinner takes the place of the refresh icon
                        // inside the same button.
                        if (isSyncing) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = LuminousCyan,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.Refresh,
                                contentDescription = stringResource(R.string.panel_sync_now),
                                tint = LuminousCyan,
                            )
                        }
                    }
                    // Unlike its neighbour, this button stays enabled during a sync. It calls the
                    // same onCreatePlaylistClick as the empty-playlists button further down.
                    androidx.compose.material3.IconButton(
                        onClick = onCreatePlaylistClick,
                        modifier = Modifier.testTag("library_new_playlist_btn"),
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Add,
                            contentDescription = stringResource(R.string.library_new_playlist),
                            tint = LuminousCyan,
                        )
                    }
                }
            }
        }

        item {
            // The order of this list is the order of the chips, and each pair ties a LibraryTab to
            // its label from string resources.
            val tabs = listOf(
                LibraryTab.PLAYLISTS to stringResource(R.string.library_tab_playlists),
                LibraryTab.TRACKS to stringResource(R.string.library_tab_tracks),
                LibraryTab.ALBUMS to stringResource(R.string.library_tab_albums),
                LibraryTab.ARTISTS to stringResource(R.string.library_tab_artists),
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are looked up by index with no key, which suits a fixed four-entry list.
                items(tabs.size) { index ->
                    val (tab, label) = tabs[index]
                    // Exactly one chip matches when selectedTab is one of the four listed tabs.
                    // That chip gets a cyan fill with dark semibold text, and the rest get navy
                    // with light medium text.
                    val selected = tab == selectedTab
                    // Tapping a chip only reports the tab; the highlight moves when the caller
                    // passes back a new selectedTab.
                    Surface(
                        onClick = { onSelectTab(tab) },
                        shape = RoundedCornerShape(18.dp),
                        color = if (selected) LuminousCyan else DeepNavySurface,
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                            color = if (selected) MidnightAbyss else CoolMist,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
        // This when runs inside the LazyColumn builder, so only the selected tab's items are
        // added. Switching tabs replaces everything below the chips.
        when (selectedTab) {
            LibraryTab.PLAYLISTS -> {
                // The liked-tracks card calls onOpenCollection with the FAVORITES kind and two
                // fixed strings. It is shown whether or not any track is liked.
                item {
                    Surface(
                        onClick = {
                            onOpenCollection(
                                CollectionKind.FAVORITES,
                                "favorites",
                                "Músicas Curtidas",
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = ElevatedCobaltSurface,
                    ) {
                        Text(
                            "Curtidas",
                            modifier = Modifier.padding(14.dp),
                        )
                    }
                }

                // The downloads card opens the DOWNLOADS collection and carries a test tag, unlike
                // the other two collection cards.
                item {
                    Surface(
                        onClick = {
                            onOpenCollection(
                                CollectionKind.DOWNLOADS,
                                "downloads",
                                "Músicas Baixadas",
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .testTag("library_downloads_card"),
                        shape = RoundedCornerShape(18.dp),
                        color = ElevatedCobaltSurface,
                    ) {
                        // Icon badge and text sit on one line, with the storage bar underneath.
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            androidx.compose.foundation.layout.Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(56.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(MintPulse.copy(alpha = 0.22f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = Icons.Rounded.DownloadForOffline,
                                        contentDescription = null,
                                        tint = MintPulse,
                                    )
                                }
                                Spacer(Modifier.width(14.dp))
                                // weight(1f) gives the text column the width left after the 56 dp
                                // badge and the 14 dp spacer, so long text wraps instead of
                                // widening the row.
                                Column(Modifier.weight(1f)) {
                                    Text(stringResource(R.string.library_downloads_title), style = MaterialTheme.typography.titleMedium)
                                    // The used amount comes from formatStorageBytes applied to
                                    // vaultUsedBytes.
                                    Text(
                                        text = "Disponíveis offline • ${formatStorageBytes(libraryState.vaultUsedBytes)} / ${formatStorageBytes(libraryState.vaultMaxBytes)}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Share of the vault in use; an unknown capacity shows as empty.
                            val progress = if (libraryState.vaultMaxBytes > 0L) {
                                (libraryState.vaultUsedBytes.toFloat() / libraryState.vaultMaxBytes).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            // With 300 MB used of a 600 MB vault, the bar fills half. If
                            // vaultUsedBytes exceeds vaultMaxBytes, coerceIn caps the bar at full.
                            // The progress is passed as a lambda, so the indicator reads it when
                            // drawing.
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                color = MintPulse,
                                trackColor = CoolMist.copy(alpha = 0.16f),
                            )
                        }
                    }
                }

                // This card opens the ALL_TRACKS collection and, unlike the tracks tab, is shown
                // even when the library has no tracks.
                item {
                    Surface(
                        onClick = { onOpenCollection(CollectionKind.ALL_TRACKS, "all", "Todas as Faixas") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = DeepNavySurface,
                    ) {
                        Text("Todas as Faixas", modifier = Modifier.padding(14.dp))
                    }
                }

                // With no playlists, one placeholder card with a create button stands in for the
                // list. The three collection cards above are shown either way.
                if (libraryState.playlists.isEmpty()) {
                    item {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp),
                            shape = RoundedCornerShape(18.dp),
                            color = DeepNavySurface,
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(
                                    text = stringResource(R.string.library_no_playlists),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // Same action as the plus button in the header.
                                Button(
                                    onClick = onCreatePlaylistClick,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = LuminousCyan,
                                        contentColor = MidnightAbyss,
                                    ),
                                ) {
                                    Icon(Icons.Rounded.Add, contentDescription = null)
                                    Spacer(Modifier.width(6.dp))
                                    Text(stringResource(R.string.library_new_playlist))
                                }
                            }
                        }
                    }
                } else {
                    // Keying by playlist id keeps each row's state attached to the same playlist
                    // when the list is reordered or changes. The ids must be unique across the
                    // list, since LazyColumn rejects duplicate keys.
                    items(
                        count = libraryState.playlists.size,
                        key = { libraryState.playlists[it].playlist.id },
                    ) { index ->
                        val pwt = libraryState.playlists[index]
                        // Each row gets the whole element and the same onOpenCollection callback,
                        // so the row chooses which collection arguments to send.
                        LibraryPlaylistItem(pwt, onOpenCollection)
                    }
                }
            }

            LibraryTab.TRACKS -> {
                // An empty track list shows only a sync button in place of any rows. It is
                // disabled during a sync, just like the header button.
                if (libraryState.tracks.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Button(
                                onClick = onSyncPanelClick,
                                enabled = !isSyncing,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = LuminousCyan,
                                    contentColor = MidnightAbyss,
                                ),
                            ) {
                                Text(stringResource(R.string.panel_sync_now))
                            }
                        }
                    }
                } else {
                    // Rows are keyed by track id, which must be unique, and share one contentType
                    // so Compose can reuse a scrolled-off row's composition for the next track
                    // row. Every row receives the full selection set, progress map and
                    // libraryState, so a change to any of them reaches all visible rows.
                    items(
                        count = libraryState.tracks.size,
                        key = { libraryState.tracks[it].id },
                        contentType = { "track_row" },
                    ) { index ->
                        LibraryTrackItem(
                            track = libraryState.tracks[index],
                            query = query,
                            selectedIds = selectedIds,
                            downloadProgress = downloadProgress,
                            isEditing = isEditing,
                            onToggleFavorite = onToggleFavorite,
                            libraryState = libraryState,
                            onAddToPlaylist = onAddToPlaylist,
                            onPlayNext = onPlayNext,
                            onEditTrack = onEditTrack,
                            onDeleteTrack = onDeleteTrack,
                            onShareTrack = onShareTrack,
                            onPlayTrack = onPlayTrack,
                            onOpenArtist = onOpenArtist,
                            currentTrackId = currentTrackId,
                            isPlaying = isPlaying,
                            downloadedTrackIds = downloadedTrackIds,
                            onDownloadTrack = onDownloadTrack,
                            onRemoveDownload = onRemoveDownload,
                        )
                    }
                }
            }

            // Albums have no empty-state row, so an empty albums list leaves nothing below the
            // chips.
            LibraryTab.ALBUMS -> {
                // Album names serve as keys and so must be unique within libraryState.albums.
                items(
                    count = libraryState.albums.size,
                    key = { libraryState.albums[it].name },
                ) { index ->
                    LibraryAlbumItem(libraryState.albums[index], onOpenCollection)
                }
            }

            LibraryTab.ARTISTS -> {
                // Artist keys are the name with a fixed prefix, so artist names must be unique
                // within the list. As with albums, no row appears when the list is empty.
                items(
                    count = libraryState.artists.size,
                    key = { "lib_art_${libraryState.artists[it].name}" },
                ) { index ->
                    val artist = libraryState.artists[index]
                    // Artist rows receive onPlayTrack and onOpenArtist instead of the
                    // onOpenCollection callback that album and playlist rows get.
                    LibraryArtistItem(artist, onPlayTrack, onOpenArtist)
                }
            }
        }
    }
}
