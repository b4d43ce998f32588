/*
 * Draws one artist's profile: a header with back and refresh, the photo, name, badge, genre,
 * origin and start year, play all and shuffle, the bio (or its loading card), an error with retry,
 * the artist's catalogues in a carousel and the artist's tracks. The profile is requested when the
 * screen enters for an artist; everything shown comes from ArtistProfileUiState, and every action
 * goes out through a callback. A catalogue card opens the album collection of that name.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelCatalogItem
import com.example.ui.components.TrackArtwork
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SapphireCanvas
import com.example.ui.theme.SkyGlow
import com.example.ui.viewmodel.ArtistProfileUiState

/**
 * onLoad runs whenever artistName or artistId changes; onRefresh asks for the profile again,
 * bypassing what is cached, and also serves as retry. Play all, shuffle and a track tap use the
 * artist's tracks as the queue.
 */
@Composable
fun ArtistProfileScreen(
    artistName: String,
    artistId: String?,
    state: ArtistProfileUiState,
    currentTrackId: String?,
    isPlaying: Boolean,
    downloadedTrackIds: Set<String>,
    activeDownloads: Map<String, Float>,
    onLoad: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onPlayAll: (List<TrackEntity>, Boolean) -> Unit,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onDownloadTrack: (TrackEntity) -> Unit,
    onRemoveDownload: (TrackEntity) -> Unit,
    onShareTrack: (TrackEntity) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
    bottomInset: Dp,
    modifier: Modifier = Modifier,
) {
    // Also runs once when the screen first enters. Recompositions caused by the loaded state leave
    // it alone, so `onLoad`'s own state updates do not trigger another load. The `onLoad` used is
    // the one from the composition that launched the effect.
    LaunchedEffect(artistName, artistId) { onLoad() }
    // `info` is null until a profile is in the state, so every field below must handle a missing
    // profile.
    val info = state.profile?.artist
    // A blank profile name counts as missing. For example, if the profile name is "", the route's
    // `artistName` is shown instead.
    val name = info?.name?.ifBlank { null } ?: artistName
    val tracks = state.tracks
    // Rebuilt only when the catalogue list or `onOpenCollection` changes; otherwise the same
    // content object is reused across recompositions. A card passes its catalogue name as both the
    // collection key and the title.
    val catalogContent = remember(state.catalogs, onOpenCollection) {
        ArtistProfileCatalogItemContent(state.catalogs) { catalog: PanelCatalogItem ->
            onOpenCollection(CollectionKind.ALBUM, catalog.name, catalog.name)
        }
    }

    // Every item below has a key. Track keys carry the "artist_track_" prefix, so they cannot
    // collide with the fixed section keys such as "artist_header".
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("artist_profile_screen"),
        contentPadding = PaddingValues(bottom = bottomInset + 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The gradient runs from a faint azure at the top into the page colour, so the header
        // blends into the list below it.
        item(key = "artist_header") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(ElectricAzure.copy(alpha = 0.42f), SapphireCanvas)))
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // `SpaceBetween` puts back at the left edge and refresh at the right.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("artist_back"),
                        content = ArtistProfileScreenSingletons.backIcon
                    )
                    IconButton(onClick = onRefresh, modifier = Modifier.testTag("artist_refresh")) {
                        Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.artist_refresh_cd), tint = IceWhite)
                    }
                }
                // The photo loads over an initials tile built from `name`. With no `photoUrl` the
                // tile alone shows, and since `name` also sets its colour, the same artist keeps
                // the same tile. The circle replaces the artwork's default rounded corners.
                TrackArtwork(info?.photoUrl, name, 132.dp, shape = CircleShape, contentDescription = name)
                HomePill(stringResource(R.string.artist_profile_badge), LuminousCyan)
                Text(
                    name,
                    color = IceWhite,
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
                // Blank parts are turned into null and dropped. For example, genre "Rock", origin
                // "" and year "1994" give two parts: "Rock" and the since-year string built from
                // "1994", joined by " • ".
                val details = listOfNotNull(
                    info?.genre?.ifBlank { null },
                    info?.origin?.ifBlank { null },
                    info?.formedYear?.ifBlank { null }?.let { stringResource(R.string.artist_since_year, it) }
                )
                // With none of the three parts known, the details line is left out rather than
                // shown empty.
                if (details.isNotEmpty()) {
                    Text(details.joinToString(" • "), color = SkyGlow, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item(key = "artist_play") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both buttons are disabled while `tracks` is empty, so `onPlayAll` never gets an
                // empty list from here. The Boolean is false here and true for shuffle.
                Button(
                    onClick = { onPlayAll(tracks, false) },
                    modifier = Modifier.weight(1f).testTag("artist_play_all"),
                    enabled = tracks.isNotEmpty(),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(ElectricAzure, Color.White),
                    content = ArtistProfileScreenSingletons.playAllButtonContent
                )
                OutlinedButton(
                    onClick = { onPlayAll(tracks, true) },
                    modifier = Modifier.weight(1f).testTag("artist_shuffle_all"),
                    enabled = tracks.isNotEmpty(),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    content = ArtistProfileScreenSingletons.shuffleAllButtonContent
                )
            }
        }
        // The loading card shows only when there is no profile yet. A refresh over an already
        // loaded profile keeps the old bio visible instead of swapping it for the loader.
        if (state.isLoading && info == null) {
            item(key = "artist_bio_loading", content = ArtistProfileScreenSingletons.bioLoadingItem)
        } else if (!info?.synopsis.isNullOrBlank()) {
            item(key = "artist_bio") {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("artist_bio"),
                    shape = RoundedCornerShape(18.dp),
                    color = DeepNavySurface
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            stringResource(R.string.artist_bio_title),
                            color = IceWhite,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(info?.synopsis.orEmpty(), color = CoolMist, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // The error is shown alongside whatever did load, and its retry calls the same `onRefresh`
        // as the header button.
        if (state.errorMessage != null) {
            item(key = "artist_error") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("artist_error"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(state.errorMessage, color = CoolMist, style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = onRefresh, content = ArtistProfileScreenSingletons.retryButtonContent)
                }
            }
        }
        // Both the title and the carousel are added only when there are catalogues, so no empty
        // heading appears.
        if (state.catalogs.isNotEmpty()) {
            item(key = "artist_catalogs_title", content = ArtistProfileScreenSingletons.catalogsTitleItem)
            item(key = "artist_catalogs") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Catalogue ids are the item keys, so they must be unique within
                    // `state.catalogs`; Compose rejects duplicate keys in one lazy list. Each card
                    // is drawn by the content object remembered above, for its index.
                    items(count = state.catalogs.size, key = { state.catalogs[it].id }) { index ->
                        with(catalogContent) { invoke(index) }
                    }
                }
            }
        }
        // The heading stays even while tracks load or none exist, so the section keeps its place.
        item(key = "artist_tracks_title", content = ArtistProfileScreenSingletons.tracksTitleItem)
        // An empty list shows nothing under the heading while loading. Only once loading stops
        // does the empty message appear.
        if (tracks.isEmpty()) {
            if (!state.isLoading) {
                item(key = "artist_empty_tracks", content = ArtistProfileScreenSingletons.emptyTracksItem)
            }
        } else {
            // Every row shares one content type, so the list can reuse a scrolled-off row's
            // composition for the next track. The id-based key keeps each row's state with its
            // track when the list reorders.
            items(
                count = tracks.size,
                key = { "artist_track_${tracks[it].id}" },
                contentType = { "track_row" },
                itemContent = TrackRowItemContent(
                    tracks, currentTrackId, downloadedTrackIds, activeDownloads, isPlaying,
                    onPlayTrack, tracks, onToggleFavorite, onAddToPlaylist, onPlayNext,
                    onDownloadTrack, onRemoveDownload, onShareTrack, onOpenArtist
                )
            )
        }
    }
}
