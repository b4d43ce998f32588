/*
 * Draws the live radios directory: a header with refresh, the search field with voice input, the
 * featured, online, sort and clear chips, the state and genre chips, then the stations loaded so
 * far. The first page is requested when the screen first shows, and the next page whenever the
 * list scrolls near its end. Loading, error and empty states replace the list while it has no
 * stations. All state comes in as LiveRadiosUiState; every change goes out through a callback, and
 * a station plays with the loaded list as its context.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.example.R
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelLiveRadioFacet
import com.example.data.panel.PanelLiveRadioItem
import com.example.ui.theme.CoolMist
import com.example.ui.theme.CoralAlert
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SkyGlow
import com.example.ui.theme.frostBlueContainer
import com.example.ui.viewmodel.LiveRadiosUiState

/** The next page is asked for once the last visible row is this close to the end of the list. */
private const val LOAD_MORE_THRESHOLD = 5

/**
 * onEnsureLoaded runs once when the screen enters; it does nothing after the first load. Chips
 * report the value tapped (null for "all"), and the caller decides whether that toggles. A station
 * tap hands over the station and the stations loaded so far.
 */
@Composable
fun LiveRadiosScreen(
    state: LiveRadiosUiState,
    activeLiveRadioId: String?,
    isPlaying: Boolean,
    onEnsureLoaded: () -> Unit,
    onRefresh: () -> Unit,
    onLoadNextPage: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSelectState: (String?) -> Unit,
    onSelectGenre: (String?) -> Unit,
    onToggleFeaturedOnly: () -> Unit,
    onToggleOnlyOnline: () -> Unit,
    onSelectSort: (LiveRadioSortOption) -> Unit,
    onClearFilters: () -> Unit,
    onPlayLiveRadio: (PanelLiveRadioItem, List<PanelLiveRadioItem>?) -> Unit,
    bottomInset: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on Unit, this effect ignores recomposition and runs again only if the screen leaves
    // the composition and comes back. Whether that second call loads anything is up to
    // onEnsureLoaded.
    LaunchedEffect(Unit) { onEnsureLoaded() }
    // The list state is created here rather than inside LazyColumn so that nearEnd can read its
    // layout info. It is then handed to the LazyColumn through its state parameter.
    val listState = rememberLazyListState()
    // Layout info changes on every scrolled frame, but derivedStateOf turns it into a Boolean.
    // Readers recompose only when that Boolean flips.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            // The index of the last visible item is -1 when nothing is laid out yet.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The count covers every lazy item: header, search, filters, facets, stations and any
            // loading row. For example, with 40 items the check is true once index 35 is visible.
            // The totalItemsCount > 0 guard is needed because with 0 items the check would be -1
            // >= -5, which is true.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - LOAD_MORE_THRESHOLD
        }
    }
    // Runs again after each page lands, so a short page that still ends on screen asks for more.
    LaunchedEffect(nearEnd, state.hasMore, state.stations.size) {
        // With no stations the list is only a few short items that all fit on screen, so nearEnd
        // would be true at once. The isNotEmpty check leaves the first page to onEnsureLoaded and
        // onRefresh. hasMore stops requests once no further page is reported.
        if (nearEnd && state.hasMore && state.stations.isNotEmpty()) onLoadNextPage()
    }
    // The spoken text goes through onQueryChange exactly as typed text would.
    val startVoice = rememberVoiceInput(stringResource(R.string.live_radios_voice_prompt), onQueryChange)
    // The lambda captures the stations list from this composition, so a play always gets the list
    // as it was last drawn.
    val playStation: (PanelLiveRadioItem) -> Unit = { onPlayLiveRadio(it, state.stations) }

    // Header, controls and stations share one lazy column so they scroll together. The bottom
    // padding adds the caller's bottomInset, so the last row can scroll clear of it.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("live_radios_screen"),
        state = listState,
        contentPadding = PaddingValues(top = 16.dp, bottom = bottomInset + 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Fixed string keys keep each control item stable across recompositions. They never clash
        // with the station keys, which all start with "station_".
        item(key = "live_header") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.nav_live_radios), color = IceWhite, style = MaterialTheme.typography.displaySmall)
                    Text(stringResource(R.string.live_radios_subtitle), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                }
                // The error retry button uses the same onRefresh callback.
                IconButton(onClick = onRefresh, modifier = Modifier.testTag("live_radios_refresh")) {
                    Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.cd_refresh_live_radios), tint = LuminousCyan)
                }
            }
        }
        item(key = "live_search") {
            // The field holds no text of its own. Each keystroke goes out through onQueryChange
            // and is shown again only when it comes back in state.query.
            OutlinedTextField(
                value = state.query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .testTag("live_radios_search"),
                placeholder = ComposableSingletons.SearchPlaceholder,
                leadingIcon = ComposableSingletons.SearchIcon,
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // Clearing sends an empty string through the same onQueryChange callback
                        // as typing.
                        IconButton(onClick = { onQueryChange("") }, content = ComposableSingletons.ClearIcon)
                    } else {
                        // With an empty field the trailing slot offers voice input instead of
                        // clear.
                        IconButton(onClick = startVoice, content = ComposableSingletons.VoiceSearchButton)
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = ElevatedCobaltSurface,
                    unfocusedContainerColor = DeepNavySurface,
                    focusedBorderColor = SkyGlow,
                )
            )
        }
        // The filter row is always present, even with no stations, so an active filter can still
        // be changed from the empty state.
        item(key = "live_filters") {
            LiveRadioFilterRow(state, onToggleFeaturedOnly, onToggleOnlyOnline, onSelectSort, onClearFilters)
        }
        // A facet row is added only when facets came back; an empty list gives no row at all
        // rather than a lone "all" chip.
        if (state.states.isNotEmpty()) {
            item(key = "live_states") {
                FacetChips(
                    title = stringResource(R.string.live_radios_filter_states),
                    facets = state.states,
                    selected = state.selectedState,
                    onSelect = onSelectState,
                    tagPrefix = "live_state"
                )
            }
        }
        if (state.genres.isNotEmpty()) {
            item(key = "live_genres") {
                FacetChips(
                    title = stringResource(R.string.live_radios_filter_genres),
                    facets = state.genres,
                    selected = state.selectedGenre,
                    onSelect = onSelectGenre,
                    tagPrefix = "live_genre"
                )
            }
        }
        // Only while no station is loaded do the loading, error and empty states take the place of
        // the list. Once stations exist they stay on screen, and progress or errors appear below
        // them.
        if (state.stations.isEmpty()) {
            when {
                // Loading is checked before the error, so a retry in progress hides an old error
                // message. Until the first load finishes (!hasLoadedOnce), the spinner shows
                // instead of the empty message.
                state.isLoadingInitial || !state.hasLoadedOnce -> item(key = "live_loading") {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = SkyGlow)
                    }
                }
                state.errorMessage != null -> item(key = "live_error") {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp).testTag("live_radios_error"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(state.errorMessage, color = CoolMist, style = MaterialTheme.typography.bodyMedium)
                        // Retry here calls onRefresh, since there is no loaded page to continue
                        // from.
                        Button(
                            onClick = onRefresh,
                            colors = ButtonDefaults.buttonColors(containerColor = ElectricAzure, contentColor = Color.White),
                            content = ComposableSingletons.RetryContent
                        )
                    }
                }
                else -> item(key = "live_empty") {
                    // This branch means loading finished without an error and found nothing.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp).testTag("live_radios_empty"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(stringResource(R.string.live_radios_empty_title), color = IceWhite, style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.live_radios_empty_desc), color = CoolMist, style = MaterialTheme.typography.bodySmall)
                        // Clear filters is offered only while a filter is set, because otherwise
                        // clearing could not widen the result.
                        if (state.hasActiveFilters) {
                            OutlinedButton(onClick = onClearFilters, content = ComposableSingletons.ClearLabel)
                        }
                    }
                }
            }
        } else {
            // Keys come from station ids, so a row keeps its state as new pages append. Lazy list
            // keys must be unique, so each id may appear only once in the loaded stations.
            items(
                count = state.stations.size,
                key = LiveRadioItemKey({ "station_${(it as PanelLiveRadioItem).id}" }, state.stations),
                contentType = LiveRadioItemContentType({ "station_row" }, state.stations)
            ) { index ->
                val station = state.stations[index]
                // isCurrent compares ids, so the highlight follows the station wherever its row
                // moves. isPlaying is the same for every row and only matters for the current one.
                LiveRadioStationRow(
                    station = station,
                    isCurrent = station.id == activeLiveRadioId,
                    isPlaying = isPlaying,
                    onPlay = remember(playStation, station) { LiveRadioPlayAction(playStation, station) }
                )
            }
            // Below the loaded stations, a spinner shows while the next page loads; failing that,
            // an error message becomes a retry row.
            if (state.isLoadingMore) {
                item(key = "live_loading_more", content = ComposableSingletons.LoadingMoreItem)
            } else if (state.errorMessage != null) {
                item(key = "live_retry_more") {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Retry asks for the next page while more remain; if none remain, it
                        // refreshes instead.
                        OutlinedButton(
                            onClick = if (state.hasMore) onLoadNextPage else onRefresh,
                            content = ComposableSingletons.OutlinedRetryContent
                        )
                    }
                }
            }
        }
    }
}

/** Featured-only, online-only, the sort menu and, while any filter is set, clear filters. */
@Composable
private fun LiveRadioFilterRow(
    state: LiveRadiosUiState,
    onToggleFeaturedOnly: () -> Unit,
    onToggleOnlyOnline: () -> Unit,
    onSelectSort: (LiveRadioSortOption) -> Unit,
    onClearFilters: () -> Unit,
) {
    // The open flag lives inside this composable. Scrolling the filter row out of the list
    // discards it, and the menu comes back closed.
    var sortMenuOpen by remember { mutableStateOf(false) }
    // One set of chip colors is shared by all three filter chips.
    val chipColors = FilterChipDefaults.filterChipColors(
        containerColor = ElevatedCobaltSurface,
        labelColor = CoolMist,
        selectedContainerColor = ElectricAzure,
        selectedLabelColor = Color.White,
        selectedLeadingIconColor = Color.White,
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(key = "featured") {
            FilterChip(
                selected = state.featuredOnly,
                onClick = onToggleFeaturedOnly,
                label = ComposableSingletons.FeaturedFilterLabel,
                leadingIcon = ComposableSingletons.StarIcon,
                colors = chipColors,
                modifier = Modifier.testTag("live_filter_featured")
            )
        }
        item(key = "online") {
            FilterChip(
                selected = state.onlyOnline,
                onClick = onToggleOnlyOnline,
                label = ComposableSingletons.OnlineFilterLabel,
                leadingIcon = ComposableSingletons.WifiIcon,
                colors = chipColors,
                modifier = Modifier.testTag("live_filter_online")
            )
        }
        item(key = "sort") {
            Box {
                // The sort chip looks selected only when the order differs from FEATURED, so the
                // default order does not read as an active filter.
                FilterChip(
                    selected = state.sort != LiveRadioSortOption.FEATURED,
                    onClick = { sortMenuOpen = true },
                    label = { Text(sortLabel(state.sort)) },
                    leadingIcon = ComposableSingletons.SortIcon,
                    colors = chipColors,
                    modifier = Modifier.testTag("live_filter_sort")
                )
                // The menu is anchored to the Box that wraps the chip, so it opens under the chip.
                DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                    // Every sort option is listed. The menu closes before the choice is reported,
                    // and only the current option gets the check icon.
                    LiveRadioSortOption.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(sortLabel(option)) },
                            onClick = {
                                sortMenuOpen = false
                                onSelectSort(option)
                            },
                            trailingIcon = if (option == state.sort) ComposableSingletons.CheckIcon else null,
                            modifier = Modifier.testTag("live_sort_${option.apiValue}")
                        )
                    }
                }
            }
        }
        // The clear chip exists only while hasActiveFilters is true.
        if (state.hasActiveFilters) {
            item(key = "clear") {
                AssistChip(
                    onClick = onClearFilters,
                    label = ComposableSingletons.ClearFilterLabel,
                    leadingIcon = ComposableSingletons.FilterOffIcon,
                    modifier = Modifier.testTag("live_filter_clear")
                )
            }
        }
    }
}

/**
 * The when covers every sort option with no else branch. A new LiveRadioSortOption will not
 * compile until it gets a label here.
 */
@Composable
private fun sortLabel(option: LiveRadioSortOption): String = stringResource(
    when (option) {
        LiveRadioSortOption.FEATURED -> R.string.live_radios_sort_featured
        LiveRadioSortOption.POPULAR -> R.string.live_radios_sort_popular
        LiveRadioSortOption.NAME -> R.string.live_radios_sort_name
        LiveRadioSortOption.RECENT -> R.string.live_radios_sort_recent
    }
)

/** A titled row of facet chips: "all" (null) first, then each value with its station count. */
@Composable
private fun FacetChips(
    title: String,
    facets: List<PanelLiveRadioFacet>,
    selected: String?,
    onSelect: (String?) -> Unit,
    tagPrefix: String,
) {
    // The title and its chip row are stacked 6dp apart; both use the same 20dp side inset as the
    // rest of the screen.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = CoolMist,
            style = MaterialTheme.typography.labelLarge
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The "all" chip is selected when nothing is chosen, and tapping it reports null.
            item(key = "all") {
                FilterChip(
                    selected = selected == null,
                    onClick = { onSelect(null) },
                    label = ComposableSingletons.AllFilterLabel,
                    modifier = Modifier.testTag("${tagPrefix}_all")
                )
            }
            // Keys are the facet values, so each value must be unique within one facet list.
            items(count = facets.size, key = { facets[it].value }) { index ->
                val facet = facets[index]
                FilterChip(
                    selected = selected.equals(facet.value, ignoreCase = true),
                    onClick = { onSelect(facet.value) },
                    label = { Text("${facet.value} (${facet.count})") },
                    modifier = Modifier.testTag("${tagPrefix}_${facet.value}")
                )
            }
        }
    }
}

/** One station: its cover, name and subtitle, and the live or off-air badge. */
@Composable
private fun LiveRadioStationRow(
    station: PanelLiveRadioItem,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
) {
    // Clip comes before background and clickable, so the tint and ripple follow the rounded shape.
    // The inner 10dp padding lies inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (isCurrent) frostBlueContainer.copy(alpha = 0.6f) else DeepNavySurface)
            .clickable(onClick = onPlay)
            .padding(10.dp)
            .testTag("live_station_${station.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ElevatedCobaltSurface),
            contentAlignment = Alignment.Center
        ) {
            // The cover loads asynchronously from coverUrl, with placeholders while loading or on
            // failure. The box background shows behind any transparent part.
            SubcomposeAsyncImage(
                model = station.coverUrl,
                contentDescription = station.name,
                loading = ComposableSingletons.LoadingImagePlaceholder,
                error = ComposableSingletons.ErrorImagePlaceholder,
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                station.name,
                color = if (isCurrent) SkyGlow else IceWhite,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A current station that is paused keeps its highlight and name color but shows its
            // own subtitle, not the now-playing text.
            Text(
                if (isCurrent && isPlaying) stringResource(R.string.live_now_playing) else station.subtitleLabel,
                color = CoolMist,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // The badge depends only on isOnline: the live label in CoralAlert, or the offline label
        // in CoolMist.
        HomePill(
            text = if (station.isOnline) stringResource(R.string.live_badge) else stringResource(R.string.live_radios_status_offline),
            color = if (station.isOnline) CoralAlert else CoolMist
        )
    }
}
