/*
 * Draws the home tab as one scrolling list: a greeting with the client's first name, the way to
 * the listener stats, the subscription expiry banner, the sync indicator or the empty state, play
 * all and shuffle, then the panel's dynamic shelves and the library sections (recently played,
 * quick picks, recently added, top tracks, albums, playlists, radios and live radios). The screen
 * keeps no state of its own: everything shown comes from HomeUiState and the other values passed
 * in, and every tap leaves through a callback, so the caller owns playback and navigation.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.AlbumSummaryRow
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.TrackEntity
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.SubscriptionExpiryUiState
import com.example.playback.PlaybackUiState
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.MidnightAbyss
import com.example.ui.theme.SkyGlow
import com.example.ui.viewmodel.HomeUiState
import java.util.Calendar

/** How many of the recent tracks the quick picks take; the rest are listed as recently added. */
private const val QUICK_PICKS_COUNT = 6

/**
 * The current track, radio and live radio come from playbackState, the first name from an active
 * clientAuthState, and the banner from expiryState. A track tap hands over the track with the list
 * it was tapped in as the queue: a shelf's queue, the recently played list, the quick picks, the
 * recently added rows or the top tracks. onRenew gets the activation code to renew.
 */
@Composable
fun HomeScreen(
    homeState: HomeUiState,
    clientAuthState: ClientAuthState,
    expiryState: SubscriptionExpiryUiState,
    playbackState: PlaybackUiState,
    downloadedTrackIds: Set<String>,
    activeDownloads: Map<String, Float>,
    onDismissExpiryBanner: () -> Unit,
    onRenew: (String) -> Unit,
    onPlayAll: (Boolean) -> Unit,
    onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    onPlayRadio: (PanelRadioItem) -> Unit,
    onPlayLiveRadio: (PanelLiveRadioItem) -> Unit,
    onToggleFavorite: (TrackEntity) -> Unit,
    onAddToPlaylist: (TrackEntity) -> Unit,
    onPlayNext: (TrackEntity) -> Unit,
    onDownloadTrack: (TrackEntity) -> Unit,
    onRemoveDownload: (TrackEntity) -> Unit,
    onShareTrack: (TrackEntity) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenCollection: (CollectionKind, String, String) -> Unit,
    onSyncPanelClick: () -> Unit,
    onSeeAllLiveRadios: () -> Unit,
    onOpenListenerStats: () -> Unit,
    bottomInset: Dp,
    modifier: Modifier = Modifier,
    onAccountClick: () -> Unit = {},
) {
    // The playback ids are read once here and passed down with isPlaying, so each row, tile or
    // radio can compare its own id against them. Each id is null when the playback state holds
    // nothing of that kind.
    val currentTrackId = playbackState.currentTrack?.id
    val isPlaying = playbackState.isPlaying
    val activeRadioId = playbackState.activeRadio?.radioId
    val activeLiveRadioId = playbackState.activeLiveRadio?.id
    // Any auth state other than Active, or an Active client whose name is null, gives an empty
    // string rather than null, so the next line only ever splits a real String.
    val clientName = (clientAuthState as? ClientAuthState.Active)?.client?.name.orEmpty()
    // Trimming first stops leading spaces from producing an empty first token, and splitting on
    // runs of whitespace keeps only the first word, so "  First  Last " becomes "First". An empty
    // name splits into one empty string, so first() does not throw and the header shows the
    // greeting alone.
    val firstName = clientName.trim().split(Regex("\\s+")).first()
    // take and drop with the same count split recentTracks with no overlap and no gap. With 10
    // recent tracks, indexes 0 to 5 are quick picks and 6 to 9 are recently added. With 6 or
    // fewer, recentlyAdded is empty and its section is skipped.
    val quickPicks = homeState.recentTracks.take(QUICK_PICKS_COUNT)
    val recentlyAdded = homeState.recentTracks.drop(QUICK_PICKS_COUNT)
    // The empty card needs every listed source to be empty at once, including the total track
    // count. Recently played, featured albums and featured playlists are not part of this check,
    // so their sections can still render below the empty card.
    val isEmpty = homeState.totalTrackCount == 0 &&
        homeState.homeSections.isEmpty() &&
        homeState.recentTracks.isEmpty() &&
        homeState.topTracks.isEmpty() &&
        homeState.radios.isEmpty() &&
        homeState.liveRadios.isEmpty()

    // A single LazyColumn holds every section. The bottom padding adds 24dp to the caller's
    // bottomInset, so an inset of 64dp gives 88dp and the last section scrolls that far past the
    // content.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("home_screen"),
        contentPadding = PaddingValues(top = 16.dp, bottom = bottomInset + 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Every item and items call in this column needs a key unique across the whole column,
        // because a lazy list rejects duplicate keys. That is why the fixed section keys are
        // distinct strings and the per-track keys below carry prefixes such as "quick_", "added_"
        // and "top_".
        item(key = "home_header") {
            // The header is emitted unconditionally, so it shows above the syncing row, the empty
            // card and all sections alike.
            HomeHeader(
                firstName = firstName,
                showProfileDot = expiryState.showProfileDot,
                onOpenListenerStats = onOpenListenerStats,
                onAccountClick = onAccountClick
            )
        }
        // The banner depends only on showHomeBanner, not on syncing or emptiness, so it can sit
        // above either the sync row or the empty card.
        if (expiryState.showHomeBanner) {
            item(key = "home_expiry_banner") {
                ExpiryBanner(expiryState, onDismissExpiryBanner, onRenew)
            }
        }
        // Syncing is checked before emptiness. While a sync runs, the empty card and its sync-now
        // button stay hidden even if every list is still empty.
        if (homeState.isSyncing) {
            item(key = "home_syncing") {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp).testTag("home_syncing"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The indicator gets no progress value, so it spins indefinitely until
                    // isSyncing turns false and this item leaves the list.
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = LuminousCyan, strokeWidth = 2.dp)
                    Text(stringResource(R.string.panel_syncing), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else if (isEmpty) {
            // This branch is reached only when not syncing and isEmpty holds. Because isEmpty
            // requires totalTrackCount to be 0, this card never appears together with the play-all
            // row below.
            item(key = "home_empty") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(DeepNavySurface)
                        .padding(20.dp)
                        .testTag("home_empty"),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(stringResource(R.string.home_empty_title), color = IceWhite, style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.home_empty_desc), color = CoolMist, style = MaterialTheme.typography.bodyMedium)
                    // The sync-now button hands off to onSyncPanelClick, the same callback the
                    // panel shelves receive. Only the caller decides what a sync starts.
                    Button(
                        onClick = onSyncPanelClick,
                        colors = ButtonDefaults.buttonColors(containerColor = LuminousCyan, contentColor = MidnightAbyss)
                    ) { Text(stringResource(R.string.panel_sync_now)) }
                }
            }
        }
        // Play all and shuffle start the home queue, so they only make sense once tracks exist.
        if (homeState.totalTrackCount > 0) {
            // Play all and shuffle call the same callback and differ only in the flag: false plays
            // in order and true shuffles. This row can appear while a sync is running, since it
            // checks only totalTrackCount.
            item(key = "home_play_all") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // weight(1f) on both buttons splits the row's width evenly between them after
                    // the 10dp gap.
                    Button(
                        onClick = { onPlayAll(false) },
                        modifier = Modifier.weight(1f).testTag("home_play_all"),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(ElectricAzure, Color.White)
                    ) {
                        // The icon has a null contentDescription because the text next to it
                        // already labels the button for accessibility services.
                        Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.action_play_all), fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(
                        onClick = { onPlayAll(true) },
                        modifier = Modifier.weight(1f).testTag("home_shuffle_all"),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                    ) {
                        Icon(Icons.Rounded.Shuffle, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.action_shuffle_all))
                    }
                }
            }
        }
        // One item per panel shelf; its tiles scroll sideways inside it.
        items(
            count = homeState.homeSections.size,
            key = { "shelf_${homeState.homeSections[it].id}" }
        ) { index ->
            HomeScreenShelfItemContent(
                items = homeState.homeSections,
                currentTrackId = currentTrackId,
                activeRadioId = activeRadioId,
                activeLiveRadioId = activeLiveRadioId,
                isPlaying = isPlaying,
                onPlayRadio = onPlayRadio,
                onPlayLiveRadio = onPlayLiveRadio,
                onPlayTrack = onPlayTrack,
                onOpenCollection = onOpenCollection,
                onSyncPanelClick = onSyncPanelClick
            ).invoke(this, index)
        }
        // Recently played is a single column item that holds its own horizontal LazyRow, so the
        // whole carousel enters and leaves the column as one unit under one key.
        if (homeState.recentlyPlayed.isNotEmpty()) {
            item(key = "home_recently_played") {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HomeSectionHeader(stringResource(R.string.section_recently_played))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // These keys are raw track ids without a prefix. They only have to be
                        // unique within this inner LazyRow, not against the outer column's keys.
                        // Each item gets the whole recentlyPlayed list along with its index.
                        items(
                            count = homeState.recentlyPlayed.size,
                            key = { homeState.recentlyPlayed[it].id }
                        ) { index ->
                            RecentTrackItem(index, homeState.recentlyPlayed, currentTrackId, isPlaying, onPlayTrack, homeState)
                        }
                    }
                }
            }
        }
        // Quick picks are not a carousel. Their header is one column item, and each track is its
        // own item of the outer column, so the rows are composed lazily as they scroll into view.
        if (quickPicks.isNotEmpty()) {
            item(key = "home_quick_picks_header") { HomeSectionHeader(stringResource(R.string.section_quick_picks)) }
            // The "quick_" prefix keeps a track that also appears among the top tracks from
            // producing the same key as its "top_" row in this column.
            items(
                count = quickPicks.size,
                key = QuickPicksKey({ "quick_${(it as TrackEntity).id}" }, quickPicks),
                contentType = QuickPicksContentType({ "track_row" }, quickPicks),
                itemContent = TrackRowItemContent(
                    quickPicks, currentTrackId, downloadedTrackIds, activeDownloads, isPlaying,
                    onPlayTrack, quickPicks, onToggleFavorite, onAddToPlaylist, onPlayNext,
                    onDownloadTrack, onRemoveDownload, onShareTrack, onOpenArtist
                )
            )
        }
        // Recently added lays out the tracks after the first six the same way as quick picks, with
        // "added_" keys and the same "track_row" content-type lambda. Because the two lists never
        // overlap, their keys cannot collide with each other.
        if (recentlyAdded.isNotEmpty()) {
            item(key = "home_recently_added_header") { HomeSectionHeader(stringResource(R.string.section_recently_added)) }
            items(
                count = recentlyAdded.size,
                key = RecentlyAddedKey({ "added_${(it as TrackEntity).id}" }, recentlyAdded),
                contentType = RecentlyAddedContentType({ "track_row" }, recentlyAdded),
                itemContent = TrackRowItemContent(
                    recentlyAdded, currentTrackId, downloadedTrackIds, activeDownloads, isPlaying,
                    onPlayTrack, recentlyAdded, onToggleFavorite, onAddToPlaylist, onPlayNext,
                    onDownloadTrack, onRemoveDownload, onShareTrack, onOpenArtist
                )
            )
        }
        // Top tracks get a header with a subtitle, and their keys are built directly from the
        // list.
        if (homeState.topTracks.isNotEmpty()) {
            item(key = "home_top_tracks_header") {
                HomeSectionHeader(stringResource(R.string.section_top_tracks), stringResource(R.string.top_tracks_subtitle))
            }
            // The key lambda indexes homeState.topTracks when it is called. Count, keys and item
            // content all read the list from the same homeState, so they stay in step within one
            // composition.
            items(
                count = homeState.topTracks.size,
                key = { "top_${homeState.topTracks[it].id}" },
                contentType = TopTrackRowContentType(homeState.topTracks),
                itemContent = TopTrackRowItem(homeState.topTracks, currentTrackId, isPlaying, onPlayTrack, homeState)
            )
        }
        // Albums are one column item holding a LazyRow, like recently played. Their key comes from
        // the album name, not from an id.
        if (homeState.featuredAlbums.isNotEmpty()) {
            item(key = "home_albums") {
                // Capturing featuredAlbums in a local lets the count, key, content type and item
                // content below all read the same list instance.
                val albums = homeState.featuredAlbums
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HomeSectionHeader(stringResource(R.string.section_albums))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = albums.size,
                            key = AlbumItemKey({ (it as AlbumSummaryRow).name }, albums),
                            contentType = AlbumItemContentType({ "album" }, albums)
                        ) { index -> AlbumCarouselItem(index, albums, onOpenCollection) }
                    }
                }
            }
        }
        // Playlists follow the album layout but key by playlist id. Their item content is passed
        // as a value instead of a trailing lambda.
        if (homeState.featuredPlaylists.isNotEmpty()) {
            item(key = "home_playlists") {
                val playlists = homeState.featuredPlaylists
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HomeSectionHeader(stringResource(R.string.section_panel_playlists))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = playlists.size,
                            key = PlaylistCarouselKey({ (it as PlaylistSummaryRow).id }, playlists),
                            contentType = PlaylistCarouselContentType({ "playlist" }, playlists),
                            itemContent = PlaylistRowItem(playlists, onOpenCollection)
                        )
                    }
                }
            }
        }
        // Radios carry a subtitle in their header. Each tile receives activeRadioId and isPlaying
        // so it can tell whether it is the radio now loaded.
        if (homeState.radios.isNotEmpty()) {
            item(key = "home_radios") {
                val radios = homeState.radios
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HomeSectionHeader(stringResource(R.string.section_radios), stringResource(R.string.radios_subtitle))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = radios.size,
                            key = RadioItemKey({ (it as PanelRadioItem).id }, radios),
                            contentType = RadioItemContentType({ "radio" }, radios)
                        ) { index -> RadioItem(index, radios, activeRadioId, isPlaying, onPlayRadio) }
                    }
                }
            }
        }
        // Live radios add a see-all button to the section header through a trailing slot. The
        // carousel itself shows only the stations in homeState.liveRadios.
        if (homeState.liveRadios.isNotEmpty()) {
            item(key = "home_live_radios") {
                val stations = homeState.liveRadios
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    HomeSectionHeader(stringResource(R.string.section_live_radios)) {
                        TextButton(onClick = onSeeAllLiveRadios, modifier = Modifier.testTag("home_live_radios_see_all")) {
                            Text(
                                text = if (homeState.liveRadiosTotalCount > 0) {
                                    stringResource(R.string.live_radios_see_all_count, homeState.liveRadiosTotalCount)
                                } else {
                                    stringResource(R.string.live_radios_see_all)
                                },
                                color = SkyGlow
                            )
                        }
                    }
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = stations.size,
                            key = LiveRadioItemKey({ (it as PanelLiveRadioItem).id }, stations),
                            contentType = LiveRadioItemContentType({ "live_radio" }, stations)
                        ) { index -> LiveRadioItem(index, stations, activeLiveRadioId, isPlaying, onPlayLiveRadio) }
                    }
                }
            }
        }
    }
}

/**
 * Greets by the time of day (morning before 12, afternoon before 18, evening after), adding the
 * first name when there is one. The avatar shows the name's initial and a coral dot while the
 * subscription is close to its end.
 */
@Composable
private fun HomeHeader(
    firstName: String,
    showProfileDot: Boolean,
    onOpenListenerStats: () -> Unit,
    onAccountClick: () -> Unit,
) {
    // remember with no keys reads the hour once, when the header enters composition. The greeting
    // therefore does not switch at 12 or 18 until the header leaves composition and comes back.
    // HOUR_OF_DAY runs 0 to 23 in the device's default time zone.
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    // Traced through the branches: 0 and 11 give morning, 12 and 17 give afternoon, and 18 and 23
    // give evening.
    val greeting = stringResource(
        when {
            hour < 12 -> R.string.home_greeting_morning
            hour < 18 -> R.string.home_greeting_afternoon
            else -> R.string.home_greeting_evening
        }
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // A blank first name shows the greeting with no trailing comma, so the empty string
            // from HomeScreen never prints as ", ".
            Text(
                text = if (firstName.isBlank()) greeting else "$greeting, $firstName",
                color = IceWhite,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
            )
            Text(stringResource(R.string.home_subtitle), color = CoolMist, style = MaterialTheme.typography.bodyMedium)
        }
        // The stats button only forwards onOpenListenerStats. Where it leads is up to the caller.
        IconButton(onClick = onOpenListenerStats, modifier = Modifier.testTag("home_open_stats")) {
            Icon(Icons.Rounded.Insights, contentDescription = stringResource(R.string.stats_cd_open), tint = LuminousCyan)
        }
        // TopEnd alignment stacks the dot, drawn second, over the avatar's top-right corner.
        Box(contentAlignment = Alignment.TopEnd) {
            // clip comes before background and clickable, so the gradient fill and the touch
            // ripple are both bounded by the circle rather than the 40dp square.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(ElectricAzure, ElevatedCobaltSurface)))
                    .clickable(onClick = onAccountClick)
                    .testTag("home_avatar"),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name gives an empty string, so the avatar shows the bare
                // gradient circle. uppercase() uses the invariant locale.
                Text(firstName.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            // The 2dp border in the screen's background color draws a ring inside the 12dp dot,
            // separating it from the avatar beneath.
            if (showProfileDot) {
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(CoralAlert)
                        .border(2.dp, MidnightAbyss, CircleShape)
                        .testTag("home_profile_dot")
                )
            }
        }
    }
}

/**
 * The expiry banner: a title and pill by the days left (today, tomorrow or a count), the date when
 * known, the renew button and a dismiss button that hides it for the rest of the day.
 */
@Composable
private fun ExpiryBanner(
    state: SubscriptionExpiryUiState,
    onDismiss: () -> Unit,
    onRenew: (String) -> Unit,
) {
    // daysRemaining can be null. Every later branch treats null as "count unknown" and never
    // formats it.
    val days = state.daysRemaining
    // Title and pill test the same conditions in the same order, so they always agree.
    // isUrgentToday forces the today wording even when days is larger. For example, days 3 and not
    // urgent gives the days title with 3, while days null and not urgent gives the fallback title.
    val title = when {
        state.isUrgentToday || days == 0 -> stringResource(R.string.expiry_banner_title_today)
        days == 1 -> stringResource(R.string.expiry_banner_title_tomorrow)
        days != null -> stringResource(R.string.expiry_banner_title_days, days)
        else -> stringResource(R.string.expiry_notif_3d_title)
    }
    // The pill has no fallback text. When days is null and isUrgentToday is false, it stays null
    // and is not drawn.
    val pill = when {
        state.isUrgentToday || days == 0 -> stringResource(R.string.expiry_pill_today)
        days == 1 -> stringResource(R.string.expiry_pill_tomorrow)
        days != null -> stringResource(R.string.expiry_pill_days, days)
        else -> null
    }
    // A formatted date, when present, fills the date template. Otherwise the default subtitle is
    // used. Nothing is parsed here; the state supplies the date as a finished string.
    val subtitle = state.expiresAtFormatted?.let { stringResource(R.string.expiry_banner_subtitle_date, it) }
        ?: stringResource(R.string.expiry_banner_subtitle_default)
    // The coral accent uses exactly the condition of the today title. The border, the pill and the
    // renew button therefore turn coral in the same case as the today wording, and cyan otherwise.
    val accent = if (state.isUrgentToday || days == 0) CoralAlert else LuminousCyan
    // Modifier order matters here. The first padding acts as an outer margin, clip bounds both the
    // background and the border, and the last padding insets the content. The end inset is only
    // 4dp, leaving the dismiss IconButton's own touch area to space that side.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(ElevatedCobaltSurface)
            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 14.dp)
            .testTag("home_expiry_banner"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The pill sits above the title only when the days are known or the case is
                // urgent, following the pill rules above.
                if (pill != null) HomePill(pill, accent)
                Text(title, color = IceWhite, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            }
            // Dismiss only calls onDismiss. The banner disappears when the caller sets
            // showHomeBanner to false.
            IconButton(onClick = onDismiss, modifier = Modifier.testTag("home_expiry_dismiss")) {
                Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.cd_dismiss_expiry_banner), tint = CoolMist)
            }
        }
        // The extra 12dp of end padding plus the column's 4dp gives the subtitle 16dp on the
        // right, matching the 16dp start inset.
        Text(subtitle, color = CoolMist, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(end = 12.dp))
        // The activation code is read from state when the button is tapped and handed to onRenew
        // unchanged.
        Button(
            onClick = { onRenew(state.activationCode) },
            modifier = Modifier.testTag("home_expiry_renew"),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = MidnightAbyss)
        ) { Text(stringResource(R.string.expiry_banner_renew_cta), fontWeight = FontWeight.Bold) }
    }
}
