/*
 * The rows of the library tabs: one playlist, track, album or artist per call, each a full-width
 * rounded card or a shared track row. The rows keep no state; a tap goes out through the callback
 * with the arguments the collection route needs. The small card bodies and the click builder used
 * by the item content classes of this package live here too.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackArtwork
import com.example.ui.components.TrackRowItem
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.deepNavySurface
import com.example.ui.viewmodel.AlbumSummary
import com.example.ui.viewmodel.ArtistSummary
import com.example.ui.viewmodel.LibraryUiState

/** A playlist card; a tap opens the PLAYLIST collection with the playlist's id and name. */
@Composable
fun LibraryPlaylistItem(
    pwt: PlaylistWithTracks,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
) {
    Surface(
        onClick = { onOpenCollection(CollectionKind.PLAYLIST, pwt.playlist.id.toString(), pwt.playlist.name) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("library_playlist_${pwt.playlist.id}"),
        shape = RoundedCornerShape(16.dp),
        color = deepNavySurface,
    ) {
        playlistCardContent(pwt)
    }
}

/**
 * One library track row, drawn as TrackItemContent draws it. A tap plays the track with the whole
 * library list as the queue. A track counts as downloaded when its id is in downloadedTrackIds or
 * it is flagged offline. query, selectedIds, isEditing, onEditTrack and onDeleteTrack are what the
 * screen forwards; the shared row draws none of them.
 */
@Composable
fun LibraryTrackItem(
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
) {
    TrackRowItem(
        track = track,
        isCurrent = currentTrackId == track.id,
        isPlaying = isPlaying,
        onPlay = remember(onPlayTrack, track, libraryState) { PreviewTrackPlayAction(onPlayTrack, track, libraryState.tracks) },
        onToggleFavorite = remember(onToggleFavorite, track) { ToggleFavoriteAction(onToggleFavorite, track) },
        onAddToPlaylist = remember(onAddToPlaylist, track) { AddToPlaylistAction(onAddToPlaylist, track) },
        onPlayNext = remember(onPlayNext, track) { PlayNextAction(onPlayNext, track) },
        isDownloaded = downloadedTrackIds.contains(track.id) || track.isDownloadedOffline,
        downloadProgress = downloadProgress[track.id],
        onDownload = remember(onDownloadTrack, track) { DownloadTrackAction(onDownloadTrack, track) },
        onRemoveDownload = remember(onRemoveDownload, track) { RemoveDownloadAction(onRemoveDownload, track) },
        onShare = remember(onShareTrack, track) { ShareTrackAction(onShareTrack, track) },
        onOpenArtist = remember(onOpenArtist) { OpenArtistAction(onOpenArtist) },
        modifier = Modifier.padding(horizontal = 8.dp).testTag("library_track_${track.id}"),
    )
}

/** An album card; a tap opens the ALBUM collection keyed and titled by the album name. */
@Composable
fun LibraryAlbumItem(
    album: AlbumSummary,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
) {
    Surface(
        onClick = remember(onOpenCollection, album) { albumClick(onOpenCollection, album) },
        shape = RoundedCornerShape(16.dp),
        color = deepNavySurface,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
    ) {
        albumSummaryContent(album)
    }
}

/** An artist card; a tap opens the artist, the play button plays the artist's tracks. */
@Composable
fun LibraryArtistItem(
    artist: ArtistSummary,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onOpenArtist: (String) -> Unit,
) {
    Surface(
        onClick = { onOpenArtist(artist.name) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("library_artist_card_${artist.name}"),
        shape = RoundedCornerShape(16.dp),
        color = deepNavySurface,
    ) {
        artistCardContent(artist, onPlayTrack)
    }
}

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
