/*
 * The cards of the home carousels: radio and live radio stations, albums, playlists, a ranked top
 * track row, and one dynamic panel shelf with its header and tiles. Every card is stateless and
 * reports its tap through the callback it is given; the current item is tinted, and its artwork
 * shows the playing bars while playback runs.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.AlbumSummaryRow
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.ui.components.TrackArtwork
import com.example.ui.components.formatDisplayTitle
import com.example.ui.components.formatDurationMs
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SkyGlow
import com.example.ui.theme.frostBlueContainer
import com.example.ui.viewmodel.HomeShelfItemUiModel
import com.example.ui.viewmodel.HomeShelfUiModel

/** A 146 dp tile with the artwork, the title, the subtitle and an optional badge on the art. */
@Composable
private fun CarouselTile(
    coverUrl: String?,
    title: String,
    subtitle: String,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    testTag: String,
    badge: String? = null,
    badgeColor: Color = ElectricAzure,
) {
    // Clipping comes before clickable, so the tap ripple keeps the 14 dp rounded corners. The test
    // tag covers the whole tile. The 146 dp width matches the artwork size, so the title and
    // subtitle cut off at the edge of the art.
    Column(
        modifier = Modifier
            .width(146.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .testTag(testTag)
    ) {
        // The badge is drawn after the artwork, so it sits over the art's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            // Bars show only on the current tile while playback runs. A current tile that is
            // paused (isCurrent true, isPlaying false) gets the tinted title but no bars.
            TrackArtwork(
                artworkPath = coverUrl,
                title = title,
                size = 146.dp,
                shape = RoundedCornerShape(14.dp),
                isPlaying = isCurrent && isPlaying,
                contentDescription = title
            )
            // The badge is null by default, so the album and playlist cards pass none and show no
            // overlay.
            if (badge != null) {
                // The outer padding moves the pill 8 dp in from the corner. Clipping before
                // background rounds the colored area, and the inner padding sits inside that
                // color.
                Text(
                    text = badge,
                    modifier = Modifier
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(badgeColor)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The title turns SkyGlow only for the current item. It keeps to one line and ends with an
        // ellipsis.
        Text(
            text = title,
            color = if (isCurrent) SkyGlow else IceWhite,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = subtitle,
            color = CoolMist,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** A continuous genre radio; the subtitle is its genre, else its description. */
@Composable
fun RadioStationCard(
    radio: PanelRadioItem,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
) {
    // A blank or whitespace-only genre falls back to the description. The radio badge is always
    // shown, and the test tag uses the radio's id.
    CarouselTile(
        coverUrl = radio.coverUrl,
        title = radio.name,
        subtitle = radio.genre.ifBlank { radio.description },
        isCurrent = isCurrent,
        isPlaying = isPlaying,
        onClick = onPlay,
        testTag = "home_radio_${radio.id}",
        badge = stringResource(R.string.radio_badge)
    )
}

/** A live station; an offline station carries the off-air badge instead of the live one. */
@Composable
fun LiveRadioStationCard(
    station: PanelLiveRadioItem,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
) {
    // isOnline picks both the text and the color of the badge. An online station shows the live
    // badge on CoralAlert. An offline station shows the off-air string on frostBlueContainer.
    CarouselTile(
        coverUrl = station.coverUrl,
        title = station.name,
        subtitle = station.subtitleLabel,
        isCurrent = isCurrent,
        isPlaying = isPlaying,
        onClick = onPlay,
        testTag = "home_live_radio_${station.id}",
        badge = if (station.isOnline) stringResource(R.string.live_badge) else stringResource(R.string.live_radios_status_offline),
        badgeColor = if (station.isOnline) CoralAlert else frostBlueContainer
    )
}

/**
 * An album tile with no artwork path (null is passed). Its subtitle is the albums section label,
 * and it is never marked current or playing. Its test tag is built from the album name.
 */
@Composable
fun AlbumCarouselCard(album: AlbumSummaryRow, onOpen: () -> Unit) {
    CarouselTile(
        coverUrl = null,
        title = album.name,
        subtitle = stringResource(R.string.section_albums),
        isCurrent = false,
        isPlaying = false,
        onClick = onOpen,
        testTag = "home_album_${album.name}"
    )
}

/** A playlist tile; the subtitle is the description, else the track count. */
@Composable
fun PlaylistCarouselCard(item: PlaylistSummaryRow, onClick: () -> Unit) {
    // The fallback artwork is used only when coverUrl is null, not when it is blank. A blank
    // description shows the track count followed by a fixed word, so 12 tracks show "12" with that
    // word.
    CarouselTile(
        coverUrl = item.coverUrl ?: item.fallbackArtwork,
        title = item.name,
        subtitle = item.description.ifBlank { "${item.trackCount} músicas" },
        isCurrent = false,
        isPlaying = false,
        onClick = onClick,
        testTag = "home_playlist_${item.id}"
    )
}

/** One row of the top tracks: the rank, the artwork, title and artist, and the duration. */
@Composable
fun TopTrackRankRow(
    rank: Int,
    track: TrackEntity,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title is formatted once and used for both the text and the artwork's title.
    val title = formatDisplayTitle(track.title)
    // The caller's modifier comes first, so its layout applies outside this row. The tint is drawn
    // after the clip, so it is rounded at half alpha. clickable comes before padding, so the 6 dp
    // vertical padding is part of the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) frostBlueContainer.copy(alpha = 0.5f) else Color.Transparent)
            .clickable(onClick = onPlay)
            .padding(vertical = 6.dp)
            .testTag("home_top_track_$rank"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 34 dp width keeps the artwork column lined up whether the rank has one digit
        // or two. Ranks 1 to 3 are drawn in LuminousCyan.
        Text(
            text = rank.toString(),
            modifier = Modifier.width(34.dp),
            color = if (rank <= 3) LuminousCyan else CoolMist,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold)
        )
        // As in the tiles, the bars need the row to be current and playback to be running.
        TrackArtwork(track.artworkPath, title, 48.dp, isPlaying = isCurrent && isPlaying)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all leftover width. This pushes the duration to the end,
        // and long titles or artists end in an ellipsis instead.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (isCurrent) SkyGlow else IceWhite,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(track.artist, color = CoolMist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The duration stays at its natural width at the row's end.
        Text(formatDurationMs(track.durationMs), color = CoolMist, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One panel shelf: its title and subtitle above a row of ShelfItemContent tiles keyed by kind and
 * id. The tile decides, by the item's kind, which active id marks it as playing.
 */
@Composable
fun HomeDynamicShelfSection(
    section: HomeShelfUiModel,
    currentTrackId: String?,
    activeRadioId: String?,
    activeLiveRadioId: String?,
    isPlaying: Boolean,
    onItemClick: (HomeShelfItemUiModel) -> Unit,
) {
    // The 10 dp spacing separates the header from the tile row.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A blank subtitle becomes null, so the header leaves out the subtitle line instead of
        // showing empty text.
        HomeSectionHeader(title = section.title, subtitle = section.subtitle.ifBlank { null })
        // The item content is built once, outside the lazy scope, from the items and the three
        // active ids. The row below calls it with its item scope and the index.
        val content = ShelfItemContent(section.items, currentTrackId, isPlaying, activeRadioId, activeLiveRadioId, onItemClick)
        // The 20 dp horizontal padding matches the header's padding, so the first tile lines up
        // with the shelf title.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The key joins kind and id, so items of different kinds that share an id stay
            // distinct; for example, kind radio with id 7 gives radio_7. Compose rejects two items
            // with the same key in one lazy list. Using kind as the content type lets tiles of the
            // same kind reuse each other's composition.
            items(
                count = section.items.size,
                key = ShelfItemKeyLookup({ "${it.kind}_${it.id}" }, section.items),
                contentType = ShelfItemTypeLookup({ it.kind }, section.items)
            ) { index -> content.invoke(this, index) }
        }
    }
}

/** The title of a home section, with an optional subtitle and an optional trailing action. */
@Composable
internal fun HomeSectionHeader(
    title: String,
    subtitle: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // The header gets the same 20 dp side padding as the shelf rows.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the texts fill the row, so the optional action sits at the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = IceWhite,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
            // A null subtitle leaves out the second line entirely.
            if (subtitle != null) {
                Text(subtitle, color = CoolMist, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A null action draws nothing, and the texts keep the full width.
        action?.invoke()
    }
}

/** A small pill used in the home header and banner. */
@Composable
internal fun HomePill(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, so the pill has fully round ends. Its fill is the
    // given color at 18% alpha behind text in the full color.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.18f)) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
    }
}
