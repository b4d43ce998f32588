/*
 * The rows of the library tabs, one playlist, track, album or artist per call, each drawn by its
 * item content class for one index; and the small card bodies and the click builder those classes
 * use.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackArtwork
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.viewmodel.AlbumSummary
import com.example.ui.viewmodel.ArtistSummary
import com.example.ui.viewmodel.LibraryUiState

/** A playlist card, drawn by PlaylistItemContent. */
@Composable
fun LazyItemScope.LibraryPlaylistItem(
    pwt: PlaylistWithTracks,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
) = PlaylistItemContent(listOf(pwt), onOpenCollection)(this, 0)

/**
 * One library track row, drawn by TrackItemContent with the whole library list as the queue.
 * query, selectedIds, isEditing, onEditTrack and onDeleteTrack are what the screen forwards; the
 * shared row draws none of them.
 */
@Composable
fun LazyItemScope.LibraryTrackItem(
    track: TrackEntity,
    query: String?,
    selectedIds: Set<String>,
    downloadProgress: Map<String, Float>,
    isEditing: Boolean,
    onToggleFavorite: (TrackEntity) -> Unit,
    libraryState: LibraryUiState,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onEditTrack: (TrackEntity) -> Unit,
    onDeleteTrack: (TrackEntity) -> Unit,
    onShareTrack: (TrackEntity) -> Unit,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onOpenArtist: (String) -> Unit,
    currentTrackId: String? = null,
    isPlaying: Boolean = false,
    downloadedTrackIds: Set<String> = emptySet(),
    onDownloadTrack: (TrackEntity) -> Unit = {},
    onRemoveDownload: (TrackEntity) -> Unit = {},
) = TrackItemContent(
    listOf(track), currentTrackId, downloadedTrackIds, downloadProgress, isPlaying, onPlayTrack, libraryState,
    onToggleFavorite, onAddToPlaylist, onPlayNext, onDownloadTrack, onRemoveDownload, onShareTrack, onOpenArtist,
)(this, 0)

/** An album card, drawn by LibraryScreenAlbumItem. */
@Composable
fun LazyItemScope.LibraryAlbumItem(
    album: AlbumSummary,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
) = LibraryScreenAlbumItem(listOf(album), onOpenCollection)(this, 0, currentComposer, 0)

/** An artist card, drawn by ArtistItemContent. */
@Composable
fun LazyItemScope.LibraryArtistItem(
    artist: ArtistSummary,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onOpenArtist: (String) -> Unit,
) = ArtistItemContent(listOf(artist), onOpenArtist, onPlayTrack)(this, 0)

/** Opens the ALBUM collection of the summary, with its name as key and title. */
internal fun albumClick(
    onOpenCollection: (CollectionKind, String, String) -> Unit,
    summary: AlbumSummary,
): () -> Unit = { onOpenCollection(CollectionKind.ALBUM, summary.name, summary.name) }

@Composable
internal fun albumSummaryContent(summary: AlbumSummary) {
    cardRow(summary.artworkPath, summary.name, "${summary.artist.ifBlank { stringResource(R.string.unknown_artist) }} • ${summary.trackCount} músicas")
}

/** The artist's card body; the play button appears only when the artist has tracks. */
@Composable
internal fun artistCardContent(artist: ArtistSummary, onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        TrackArtwork(artist.artworkPath, artist.name, 56.dp, shape = CircleShape)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(artist.name, style = MaterialTheme.typography.titleMedium, color = IceWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${artist.trackCount} músicas", style = MaterialTheme.typography.bodySmall, color = CoolMist)
        }
        if (artist.tracks.isNotEmpty()) {
            IconButton(onClick = { onPlayTrack(artist.tracks.first(), artist.tracks) }) {
                Icon(Icons.Rounded.PlayArrow, contentDescription = stringResource(R.string.cd_play), tint = LuminousCyan)
            }
        }
    }
}

/** The playlist's card body: its cover, else the first track's artwork, the name and a count. */
@Composable
internal fun playlistCardContent(pwt: PlaylistWithTracks) {
    val description = pwt.playlist.description.ifBlank { "${pwt.tracks.size} músicas" }
    cardRow(pwt.playlist.coverUrl ?: pwt.tracks.firstNotNullOfOrNull { it.artworkPath }, pwt.playlist.name, description)
}

/** The label of a library tab chip. */
@Composable
internal fun tabLabel(label: String) {
    Text(label)
}

@Composable
private fun cardRow(artworkPath: String?, title: String, subtitle: String) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        TrackArtwork(artworkPath, title, 56.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = IceWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = CoolMist, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
