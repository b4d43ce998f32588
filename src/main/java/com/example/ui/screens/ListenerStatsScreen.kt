/*
 * Builds a listener-statistics recap as one vertically scrolling lazy list from a
 * ListenerStatsUiState snapshot plus playback and download state supplied by the caller. The top
 * bar and hero card always render. An empty-state block, a top-artist carousel, a top-tracks list
 * and a recently-played carousel are each added only when their own data is present. The screen
 * keeps no state of its own apart from a remembered duration string, and every tap is forwarded
 * through the lambda parameters, so the caller owns navigation, playback, favorites and downloads.
 * MetricMiniCard is a private building block of the hero card; TopArtistStatCard is the card the
 * artist carousel's item content draws.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.local.TopArtistStatRow
import com.example.data.local.TrackEntity
import com.example.data.stats.ListeningStatsStore
import com.example.ui.components.TrackArtwork
import com.example.ui.theme.coolMist
import com.example.ui.theme.deepNavySurface
import com.example.ui.theme.electricAzure
import com.example.ui.theme.elevatedCobaltSurface
import com.example.ui.theme.iceWhite
import com.example.ui.theme.luminousCyan
import com.example.ui.theme.midnightAbyss
import com.example.ui.theme.mintPulse
import com.example.ui.theme.skyGlow
import com.example.ui.viewmodel.ListenerStatsUiState

/**
 * Both the artist cards and each track row's find-artist action go through onPlayTopArtist, which
 * falls back to onPlayArtist when the caller passes nothing; a Kotlin default may refer to an
 * earlier parameter. bottomInset is added to the list's bottom padding so the last section can
 * scroll clear of whatever overlays the screen bottom.
 */
@Composable
fun ListenerStatsScreen(
    stats: ListenerStatsUiState,
    clientName: String,
    playingTrackId: String?,
    isPlaying: Boolean,
    downloadedTrackIds: Set<String>,
    activeDownloads: Map<String, Float>,
    onBack: () -> Unit,
    onShareRecapClick: () -> Unit,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onPlayArtist: (String) -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onDownloadTrack: (TrackEntity) -> Unit,
    onRemoveDownload: (TrackEntity) -> Unit,
    onShareTrack: (TrackEntity) -> Unit,
    onPlayTopArtist: (String) -> Unit = onPlayArtist,
    bottomInset: Dp,
    modifier: Modifier = Modifier
) {
    // Keyed on totalListeningSeconds, so the duration is formatted again only when that number
    // changes, not on every recomposition caused by playingTrackId or download progress updates.
    val listeningTime = remember(stats.totalListeningSeconds) {
        ListeningStatsStore.formatListeningDuration(stats.totalListeningSeconds)
    }
    // Only the first genre in the list is shown. An empty list yields null, which hides the genre
    // chip in the hero card.
    val topGenre = stats.topGenres.firstOrNull()?.genre
    // Any play, ranked track or listening time counts as data worth showing.
    val hasData = stats.totalPlays > 0 || stats.mostPlayedTracks.isNotEmpty() || stats.totalListeningSeconds > 0L

    // Horizontal padding stays zero so the nested LazyRows can scroll edge to edge, while each
    // item adds its own 20dp inset. The bottom padding adds 28dp to the inset; for example, an
    // 80dp inset gives 108dp.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("listener_stats_screen"),
        contentPadding = PaddingValues(
            start = 0.dp,
            end = 0.dp,
            top = 12.dp,
            bottom = bottomInset + 28.dp
        ),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Every item gets a stable string key so Compose keeps item state and scroll position when
        // the conditional sections below appear or disappear between snapshots.
        item(key = "stats_topbar") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The Surface supplies the circular 44dp background and border, and the
                    // IconButton inside handles the click and ripple.
                    Surface(
                        modifier = Modifier
                            .size(44.dp)
                            .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape),
                        color = elevatedCobaltSurface,
                        shape = CircleShape
                    ) {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.testTag("stats_back_button")
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = stringResource(R.string.cd_back),
                                tint = iceWhite
                            )
                        }
                    }
                    // Example for the subtitle: "  Ana Souza " is trimmed and split on whitespace,
                    // giving "Ana", so the text reads "Resumo musical de Ana". A blank name splits
                    // to a single empty string, which fails takeIf, so the string resource is
                    // used.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = stringResource(R.string.stats_title),
                            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                            color = iceWhite
                        )
                        // Greets the client by first name, falling back to the generic subtitle.
                        Text(
                            text = clientName.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotBlank() }
                                ?.let { "Resumo musical de $it" }
                                ?: stringResource(R.string.stats_subtitle),
                            style = MaterialTheme.typography.bodySmall,
                            color = coolMist
                        )
                    }
                }
                // This Surface overload takes onClick, so the whole circle is the touch target. It
                // fires the same onShareRecapClick as the full-width button in the hero card,
                // giving two ways to reach one action.
                Surface(
                    modifier = Modifier
                        .size(44.dp)
                        .border(1.dp, skyGlow.copy(alpha = 0.45f), CircleShape)
                        .testTag("stats_share_top_button"),
                    color = electricAzure.copy(alpha = 0.24f),
                    shape = CircleShape,
                    onClick = onShareRecapClick
                ) {
                    // The 11dp padding inside the 44dp circle leaves a 22dp area for the icon.
                    Icon(
                        imageVector = Icons.Rounded.Share,
                        contentDescription = "Compartilhar recap",
                        tint = Color.White,
                        modifier = Modifier.padding(11.dp)
                    )
                }
            }
        }
        // Modifier order matters here. clip comes before background so the gradient follows the
        // 24dp corners, border draws on top of the background, and the final padding insets the
        // content 20dp inside the border.
        item(key = "stats_hero_card") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF173A82),
                                    Color(0xFF0E214B),
                                    deepNavySurface
                                )
                            )
                    )
                    .border(1.dp, skyGlow.copy(alpha = 0.3f), RoundedCornerShape(24.dp))
                    .padding(20.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The "Top listener" pill always sits at the start, and SpaceBetween pushes
                    // the optional genre pill to the far end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            modifier = Modifier
                                .border(1.dp, luminousCyan.copy(alpha = 0.4f), RoundedCornerShape(50)),
                            shape = RoundedCornerShape(50),
                            color = luminousCyan.copy(alpha = 0.16f)
                        ) {
                            Text(
                                text = "Top listener",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                color = luminousCyan,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                        // isNullOrBlank smart-casts topGenre to a non-null String inside this
                        // block, which lets it be passed straight to Text.
                        if (!topGenre.isNullOrBlank()) {
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = Color.White.copy(alpha = 0.1f)
                            ) {
                                Text(
                                    text = topGenre,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    color = skyGlow,
                                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
                                )
                            }
                        }
                    }
                    // The formatted listening time is the headline figure. Its size is fixed at
                    // 38sp instead of using the theme's displaySmall size.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = listeningTime,
                            style = MaterialTheme.typography.displaySmall.copy(
                                fontSize = 38.sp,
                                fontWeight = FontWeight.ExtraBold
                            ),
                            color = iceWhite
                        )
                        Text(
                            text = stringResource(R.string.stats_time_caption),
                            style = MaterialTheme.typography.bodyMedium,
                            color = coolMist
                        )
                    }
                    // The three metric cards each take weight 1f, so they split the row width
                    // equally after the two 10dp gaps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        MetricMiniCard(
                            modifier = Modifier.weight(1f),
                            value = stats.totalPlays.toString(),
                            label = stringResource(R.string.stats_metric_plays),
                            icon = Icons.Rounded.PlayArrow,
                            color = skyGlow
                        )
                        // A positive streak is shown with a "d" suffix, for example 5 becomes
                        // "5d"; zero or a negative value always shows "0d".
                        MetricMiniCard(
                            modifier = Modifier.weight(1f),
                            value = if (stats.activeDaysStreak > 0) "${stats.activeDaysStreak}d" else "0d",
                            label = stringResource(R.string.stats_metric_streak),
                            icon = Icons.Rounded.LocalFireDepartment,
                            color = luminousCyan
                        )
                        MetricMiniCard(
                            modifier = Modifier.weight(1f),
                            value = stats.favoriteCount.toString(),
                            label = stringResource(R.string.stats_metric_favorites),
                            icon = Icons.Rounded.Favorite,
                            color = mintPulse
                        )
                    }
                    // The offline line appears only when at least one track is downloaded. The
                    // count itself is not displayed, only the icon and caption.
                    if (stats.downloadedCount > 0) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                modifier = Modifier.size(16.dp),
                                imageVector = Icons.Rounded.DownloadDone,
                                contentDescription = null,
                                tint = mintPulse
                            )
                            Text(
                                text = "Músicas salvas para ouvir offline",
                                color = iceWhite.copy(alpha = 0.86f),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                    // The button is fixed at 50dp tall and fills the card width. Its content row
                    // places the share icon, an 8dp spacer and the bold label side by side.
                    Button(
                        onClick = onShareRecapClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("stats_share_recap_button"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = electricAzure,
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Icon(imageVector = Icons.Rounded.Share, contentDescription = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Compartilhar recap",
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // The empty block sits between the hero card and the content sections. hasData does not
        // look at topArtists or recentlyPlayed, so those sections can still appear below this
        // block, because each has its own check.
        if (!hasData) {
            item(key = "stats_empty") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.stats_empty_title),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = iceWhite
                    )
                    Text(
                        text = stringResource(R.string.stats_empty_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = coolMist,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // The header and the carousel are separate outer items, so the header scrolls out of view
        // independently of the row.
        if (stats.topArtists.isNotEmpty()) {
            item(key = "stats_top_artists_header") {
                Text(
                    text = "Top artistas",
                    color = iceWhite,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }
            item(key = "stats_top_artists_row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Cards are keyed by artist name, so names must be unique within topArtists;
                    // duplicate keys in a lazy layout throw at runtime. Rank is the 1-based
                    // position, so the first entry gets the highlighted rank-1 styling.
                    items(
                        count = stats.topArtists.size,
                        key = ListenerStatsItemsKey({ (it as TopArtistStatRow).artist }, stats.topArtists)
                    ) { index -> ListenerStatsTopArtistItem(stats.topArtists, onPlayTopArtist)(this, index) }
                }
            }
        }

        // Unlike the two carousels, the top tracks are emitted directly as items of the outer
        // LazyColumn. Only rows that are on screen are composed.
        if (stats.mostPlayedTracks.isNotEmpty()) {
            item(key = "stats_top_tracks_header") {
                Text(
                    text = stringResource(R.string.stats_top_tracks_title),
                    color = iceWhite,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }
            // The list is capped at the first ten entries, and this same capped list is handed to
            // onPlayTrack as the play context. Tapping rank 3 therefore passes the tapped track
            // along with at most ten tracks.
            val topTracksList = stats.mostPlayedTracks.take(10)
            // The "top_" prefix keeps these keys apart from the fixed section keys in the same
            // outer list. A track id repeated within the first ten would still produce a duplicate
            // key.
            items(
                count = topTracksList.size,
                key = ListenerStatsItemKey({ _, track -> "top_${track.id}" }, topTracksList)
            ) { index ->
                val track = topTracksList[index]
                val isCurrent = playingTrackId == track.id
                // A current but paused track has isCurrent true and isPlaying false, so the row
                // can tell "selected" apart from "actively playing".
                val isTrackPlaying = isCurrent && isPlaying
                val down = downloadedTrackIds.contains(track.id)
                // The value is null when the track has no download in progress.
                val dl = activeDownloads[track.id]
                // With the global ranking, the second line shows the play count, using 0 when the
                // id has no entry, for example "Artist - 0 plays"; otherwise it shows a
                // personal-ranking label. downloadProgress is 1f for a downloaded track, else the
                // active fraction or null. playCount is clamped to at least 1: a missing or zero
                // count gives 1, and 7 stays 7. onAddToQueue is wired to onPlayNext.
                TrackUiListItem(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    track = track,
                    secondaryText = if (stats.isGeralRanking) {
                        "${track.artist} - ${stats.topTrackPlayCounts.getOrElse(track.id) { 0 }} plays"
                    } else {
                        "${track.artist} - Ranking pessoal"
                    },
                    isCurrent = isCurrent,
                    isPlaying = isTrackPlaying,
                    isDownloaded = down,
                    downloadFraction = dl,
                    downloadProgress = if (down) 1f else dl,
                    onClick = { onPlayTrack(track, topTracksList) },
                    onToggleFavorite = { onToggleFavorite(track) },
                    onAddToQueue = { onPlayNext(track) },
                    onAddToPlaylist = { onAddToPlaylist(track) },
                    onDownload = { onDownloadTrack(track) },
                    onRemoveDownload = { onRemoveDownload(track) },
                    onFindArtist = { onPlayTopArtist(track.artist) },
                    onShare = { onShareTrack(track) },
                    playCount = (stats.topTrackPlayCounts.getOrElse(track.id) { 0 }).coerceAtLeast(1),
                    leadingLabel = "#${index + 1}"
                )
            }
        }

        // Recently played tracks get a header item plus a single item holding a horizontal
        // carousel, the same layout used for top artists.
        if (stats.recentlyPlayed.isNotEmpty()) {
            item(key = "stats_recent_header") {
                Text(
                    text = stringResource(R.string.section_recently_played),
                    color = iceWhite,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }
            item(key = "stats_recent_row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys are "recent_" plus the track id and must be unique within this row.
                    // Tapping a card passes the whole recentlyPlayed list as the play context, not
                    // a capped slice.
                    items(
                        count = stats.recentlyPlayed.size,
                        key = ListenerStatsItemsKey({ "recent_${(it as TrackEntity).id}" }, stats.recentlyPlayed)
                    ) { index -> ListenerStatsTrackItem(stats.recentlyPlayed, onPlayTrack, stats, playingTrackId, isPlaying)(this, index) }
                }
            }
        }
    }
}

/**
 * The caller's modifier, which carries the weight from the hero row, is applied before the border,
 * so the border traces the weighted bounds. The single color tints both the border, at 25% alpha,
 * and the icon.
 */
@Composable
private fun MetricMiniCard(
    icon: ImageVector,
    value: String,
    label: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .border(1.dp, color.copy(alpha = 0.25f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = midnightAbyss.copy(alpha = 0.52f)
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Icon(
                modifier = Modifier.size(18.dp),
                imageVector = icon,
                contentDescription = null,
                tint = color
            )
            // The value is limited to one line with the default clipping, so a very long number is
            // cut off. The label below ellipsizes instead.
            Text(
                text = value,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                color = iceWhite,
                maxLines = 1
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                color = coolMist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The card is fixed at 136dp wide so every card in the carousel has the same width. Rank 1 gets a
 * cyan border at 55% alpha and a cyan badge with dark text; every other rank gets a faint white
 * border at 8% alpha and an azure badge with white text. The test tag embeds the rank, for example
 * top_artist_card_1.
 */
@Composable
internal fun TopArtistStatCard(
    rank: Int,
    row: TopArtistStatRow,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .width(136.dp)
            .border(
                width = 1.dp,
                color = (if (rank == 1) luminousCyan else Color.White).copy(
                    alpha = if (rank == 1) 0.55f else 0.08f
                ),
                shape = RoundedCornerShape(18.dp)
            )
            .testTag("top_artist_card_$rank"),
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        color = deepNavySurface
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // TopEnd alignment places the 24dp rank badge over the top-right corner of the 82dp
            // circular artwork.
            Box(contentAlignment = Alignment.TopEnd) {
                TrackArtwork(
                    row.artworkPath,
                    row.artist,
                    82.dp,
                    shape = CircleShape,
                    contentDescription = row.artist
                )
                Surface(
                    modifier = Modifier.size(24.dp),
                    shape = CircleShape,
                    color = if (rank == 1) luminousCyan else electricAzure
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "#$rank",
                            color = if (rank == 1) midnightAbyss else Color.White,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                    }
                }
            }
            Text(
                text = row.artist,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = iceWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
            // The word is pluralized on exact equality with 1: 1 gives "1 play", while 0 gives "0
            // plays" and 12 gives "12 plays".
            Text(
                text = "${row.totalPlays} ${if (row.totalPlays == 1) "play" else "plays"}",
                style = MaterialTheme.typography.labelSmall,
                color = skyGlow,
                maxLines = 1
            )
        }
    }
}
