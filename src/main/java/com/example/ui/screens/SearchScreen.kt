/*
 * Draws the search tab: the title, the query field with clear and voice input, the filter chips,
 * and below them either the recent searches (or the empty state) while the query is blank, or the
 * results found in the library for it. There is no search service: the results are the library
 * lists filtered by searchLibrary. Opening or playing a result records the query in the history
 * first. The screen keeps no state of its own; the query, history and filter come in and every
 * change goes out through a callback.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TrackEntity
import com.example.ui.components.formatDisplayTitle
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.CoolMist
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.viewmodel.AlbumSummary
import com.example.ui.viewmodel.ArtistSummary
import com.example.ui.viewmodel.LibraryUiState
import com.example.ui.viewmodel.SearchFilter

/** What a query finds in the library; the lists the filter leaves out are empty. */
internal data class SearchResults(
    val tracks: List<TrackEntity> = emptyList(),
    val albums: List<AlbumSummary> = emptyList(),
    val artists: List<ArtistSummary> = emptyList(),
    val playlists: List<PlaylistWithTracks> = emptyList(),
) {
    /**
     * Any filter other than ALL leaves the other lists empty. So this reports whether the chosen
     * kind found anything.
     */
    val isEmpty: Boolean
        get() = tracks.isEmpty() && albums.isEmpty() && artists.isEmpty() && playlists.isEmpty()
}

/**
 * The pattern is compiled once per process instead of on every search call.
 */
private val QUERY_SPACES = Regex("\\s+")

/**
 * Filters the library by the query, ignoring case, with its runs of spaces collapsed as the
 * history stores them. A track matches on its title (raw or as displayed), artist, album or genre,
 * as the library's own search does; an album on its name or artist; an artist on the name; a
 * playlist on its name or description. A blank query finds nothing. ALL keeps every kind, any
 * other filter only its own.
 */
internal fun searchLibrary(library: LibraryUiState, query: String, filter: SearchFilter): SearchResults {
    // For example, "  pink   floyd " becomes "pink floyd". Only the query is collapsed, so a title
    // that has two spaces between those words does not match.
    val needle = query.trim().replace(QUERY_SPACES, " ")
    // An empty needle would be contained in every string and match the whole library, so it
    // returns empty results instead.
    if (needle.isEmpty()) return SearchResults()
    // A null field never matches, so optional fields such as album or genre can be tested
    // directly.
    fun String?.hit() = this != null && contains(needle, ignoreCase = true)
    fun wanted(kind: SearchFilter) = filter == SearchFilter.ALL || filter == kind
    return SearchResults(
        tracks = if (wanted(SearchFilter.TRACKS)) {
            // The displayed form of the title is also checked, so text copied from the screen
            // still finds its track.
            library.tracks.filter {
                it.title.hit() || formatDisplayTitle(it.title).hit() || it.artist.hit() || it.album.hit() || it.genre.hit()
            }
        } else emptyList(),
        albums = if (wanted(SearchFilter.ALBUMS)) library.albums.filter { it.name.hit() || it.artist.hit() } else emptyList(),
        artists = if (wanted(SearchFilter.ARTISTS)) library.artists.filter { it.name.hit() } else emptyList(),
        playlists = if (wanted(SearchFilter.PLAYLISTS)) {
            // A playlist with a null description can still match on its name.
            library.playlists.filter { it.playlist.name.hit() || it.playlist.description.hit() }
        } else emptyList(),
    )
}

/**
 * Returns a starter for the speech recognizer showing prompt. The first recognized phrase goes to
 * onResult; a device without a recognizer shows the unavailable message instead.
 */
@Composable
internal fun rememberVoiceInput(prompt: String, onResult: (String) -> Unit): () -> Unit {
    // The context and the message are captured during composition, because the returned lambda
    // runs outside composition where stringResource cannot be called.
    val context = LocalContext.current
    val unavailable = stringResource(R.string.search_voice_unavailable)
    // The launcher must be registered during composition; it cannot be created inside the returned
    // lambda.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Recognizer results come ranked and only the first is used. A cancelled result or a blank
        // phrase sends nothing.
        if (result.resultCode == Activity.RESULT_OK && !spoken.isNullOrBlank()) onResult(spoken)
    }
    // A fresh intent is built on each tap, using the prompt captured when the launcher was
    // remembered.
    return {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        // launch throws ActivityNotFoundException when no activity can handle the intent. That
        // case becomes the short toast.
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, unavailable, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Typing goes to onQueryChange; the keyboard's search key, a recent search and a spoken query go
 * to onSubmitQuery, which also records it. A result's play or open calls onRecordHistory first.
 * Tapping a track plays it with the matching tracks as the queue.
 */
@Composable
fun SearchScreen(
    query: String,
    searchHistory: List<String>,
    selectedFilter: SearchFilter,
    libraryState: LibraryUiState,
    currentTrackId: String?,
    isPlaying: Boolean,
    downloadedTrackIds: Set<String>,
    activeDownloads: Map<String, Float>,
    onQueryChange: (String) -> Unit,
    onSubmitQuery: (String) -> Unit,
    onFilterChange: (SearchFilter) -> Unit,
    onRecordHistory: () -> Unit,
    onRemoveHistoryItem: (String) -> Unit,
    onClearHistory: () -> Unit,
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
    // remember compares its keys with equals, so filtering reruns only when the library, query or
    // filter changes. Changes to playback or downloads do not trigger it.
    val results = remember(libraryState, query, selectedFilter) { searchLibrary(libraryState, query, selectedFilter) }
    // The order of this list is the order of the chips.
    val filters = listOf(
        SearchFilter.ALL to stringResource(R.string.filter_all),
        SearchFilter.TRACKS to stringResource(R.string.filter_tracks),
        SearchFilter.ALBUMS to stringResource(R.string.filter_albums),
        SearchFilter.ARTISTS to stringResource(R.string.filter_artists),
        SearchFilter.PLAYLISTS to stringResource(R.string.filter_playlists),
    )
    // Voice goes to onSubmitQuery here, unlike the radios screen, so a spoken query is recorded as
    // well as searched.
    val startVoice = rememberVoiceInput(stringResource(R.string.search_voice_prompt), onSubmitQuery)

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("search_screen"),
        contentPadding = PaddingValues(top = 16.dp, bottom = bottomInset + 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(key = "search_title", content = ComposableSingletonsSearchScreen.lambda_navSearchTitle)
        item(key = "search_field") {
            // The keyboard's search action submits the current text, and only that submit records
            // it; typing alone does not.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .testTag("search_field"),
                placeholder = ComposableSingletonsSearchScreen.lambda_searchPlaceholder,
                leadingIcon = ComposableSingletonsSearchScreen.lambda_searchIcon,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing makes the query blank, which switches the list back to recent
                        // searches.
                        IconButton(
                            onClick = { onQueryChange("") },
                            modifier = Modifier.testTag("search_clear"),
                            content = ComposableSingletonsSearchScreen.lambda_clearIcon
                        )
                    } else {
                        IconButton(
                            onClick = startVoice,
                            modifier = Modifier.testTag("search_voice"),
                            content = ComposableSingletonsSearchScreen.lambda_voiceButton
                        )
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmitQuery(query) }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = ElevatedCobaltSurface,
                    unfocusedContainerColor = DeepNavySurface,
                    focusedBorderColor = LuminousCyan,
                )
            )
        }
        item(key = "search_filters") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip builder is made once for this row and called once per index.
                val chip = SearchScreenFilterChipItem(filters, selectedFilter, onFilterChange)
                // Each chip's key is its SearchFilter value, the first item of its pair.
                items(
                    count = filters.size,
                    key = SearchScreenItemKey({ (it as Pair<*, *>).first!! }, filters),
                    contentType = SearchScreenItemContentType(SearchScreenDefaultContentType, filters)
                ) { index -> chip(this, index) }
            }
        }
        // A query of only spaces counts as blank and shows the history, which matches
        // searchLibrary finding nothing for it.
        if (query.isBlank()) {
            if (searchHistory.isEmpty()) {
                item(key = "search_empty") { ComposableSingletonsSearchScreen.lambda_emptyState() }
            } else {
                item(key = "search_recent_header") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.search_recent_title),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium
                        )
                        TextButton(
                            onClick = onClearHistory,
                            modifier = Modifier.testTag("search_recent_clear_all"),
                            content = ComposableSingletonsSearchScreen.lambda_clearAllText
                        )
                    }
                }
                // Keys are built from the text, so equal history entries would give equal keys,
                // which a lazy list does not accept.
                items(count = searchHistory.size, key = { "recent_${searchHistory[it]}" }) { index ->
                    val recent = searchHistory[index]
                    // Tapping the row submits that entry as the query. The remove button is its
                    // own clickable, so its tap does not also submit.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSubmitQuery(recent) }
                            .padding(start = 8.dp)
                            .testTag("search_recent_$recent"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.History, contentDescription = null, tint = CoolMist, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(recent, modifier = Modifier.weight(1f), color = IceWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        IconButton(
                            onClick = { onRemoveHistoryItem(recent) },
                            modifier = Modifier.testTag("search_recent_remove_$recent"),
                            content = ComposableSingletonsSearchScreen.lambda_removeIcon
                        )
                    }
                }
            }
        } else if (results.isEmpty) {
            // This branch means the query is not blank but nothing in the library matched it.
            item(key = "search_no_results", content = ComposableSingletonsSearchScreen.lambda_noResults)
        } else {
            // results.tracks is passed twice: once as the rows to draw and once as the queue a
            // tapped track plays with.
            val trackRow = SearchScreenItemContent(
                results.tracks, currentTrackId, downloadedTrackIds, activeDownloads, isPlaying,
                onRecordHistory, onPlayTrack, results.tracks, onToggleFavorite, onAddToPlaylist,
                onPlayNext, onDownloadTrack, onRemoveDownload, onShareTrack, onOpenArtist
            )
            val albumRow = SearchAlbumItem(results.albums, onRecordHistory, onOpenCollection)
            // Opening an artist hands its name to onOpenArtist.
            val artistRow = SearchScreenArtistItem(results.artists, onRecordHistory, { onOpenArtist(it.name) }, onPlayTrack)
            val playlistRow = SearchScreenPlaylistRow(results.playlists, onRecordHistory, onOpenCollection)
            // A section and its header appear only when that list has results. With any filter
            // other than ALL, at most one section shows.
            if (results.tracks.isNotEmpty()) {
                item(key = "search_tracks_header", content = ComposableSingletonsSearchScreen.lambda_filterTracksHeader)
                items(
                    count = results.tracks.size,
                    key = SearchScreenIndexedKey({ "track_${it.id}" }, results.tracks),
                    contentType = SearchScreenIndexedContentType({ "track_row" }, results.tracks)
                ) { index -> trackRow(this, index) }
            }
            if (results.albums.isNotEmpty()) {
                item(key = "search_albums_header", content = ComposableSingletonsSearchScreen.lambda_filterAlbumsHeader)
                items(
                    count = results.albums.size,
                    key = { "album_${results.albums[it].name}" }
                ) { index -> albumRow(this, index) }
            }
            if (results.artists.isNotEmpty()) {
                item(key = "search_artists_header", content = ComposableSingletonsSearchScreen.lambda_filterArtistsHeader)
                items(
                    count = results.artists.size,
                    key = { "artist_${results.artists[it].name}" }
                ) { index -> artistRow(this, index) }
            }
            // Playlists are keyed by id, so two playlists with the same name still get separate
            // rows.
            if (results.playlists.isNotEmpty()) {
                item(key = "search_playlists_header", content = ComposableSingletonsSearchScreen.lambda_filterPlaylistsHeader)
                items(
                    count = results.playlists.size,
                    key = SearchScreenPlaylistKeys({ "playlist_${it.playlist.id}" }, results.playlists),
                    contentType = SearchScreenPlaylistContentTypes({ "playlist_row" }, results.playlists)
                ) { index -> playlistRow(this, index) }
            }
        }
    }
}
