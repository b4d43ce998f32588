/*
 * Turns the app's music repository, offline vault and saved playback session into a browsable
 * media tree, search results and ready-to-play queues for a media library session. Browse ids are
 * plain strings built from the companion's prefixes and scopes, and `resolvePlaybackSelection`,
 * `findItem` and `resolveScopedTrackPlayback` parse those same strings back, so the builders and
 * the parsers must agree on every prefix. `getChildren` routes a parent id to one builder and
 * pages the result. `resolvePlaybackSelection` routes a tapped or spoken item to a resolver that
 * returns a `ResolvedAutoPlayback`, and most resolvers end in `buildTrackQueueResolution` and
 * `toPlayableMediaItem`. The browse, item, search and playback entry points call `authChecker`
 * first and return an auth error, an empty result or null when it fails.
 */
package com.example.playback

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionError
import com.example.MainActivity
import com.example.R
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.TrackEntity
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.repository.MusicRepository
import com.google.common.collect.ImmutableList
import java.io.File
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * The repository supplies tracks, playlists and radio lists, the vault reports downloads and gives
 * vault URIs, and the session store supplies the last saved queue. `authChecker` is a suspending
 * check that is invoked again on each guarded call.
 */
class AndroidAutoMediaLibrary(
    context: Context,
    private val repository: MusicRepository,
    private val offlineVaultManager: OfflineVaultManager,
    private val sessionStore: PlaybackSessionStore,
    private val authChecker: suspend () -> Boolean
) {
    /**
     * Only the application context is kept, and it is used for strings, resources, drawable URIs
     * and the auth PendingIntent.
     */
    private val appContext = context.applicationContext

    /**
     * Browse ids follow one scheme: fixed ids for the root, tabs and downloads folder, prefix plus
     * id for playlists and radios, and `auto_track|<scope>|<trackId>` for tracks, so a scope must
     * never contain a pipe.
     */
    companion object {
        const val ROOT_ID = "upmusic_root"
        const val RECENT_ROOT_ID = "upmusic_recent_root"
        const val RESUME_LAST_ID = "auto_resume_last"
        /**
         * Request code for the auth PendingIntent; with FLAG_UPDATE_CURRENT, repeated auth errors
         * reuse and update one pending intent instead of creating new ones.
         */
        private const val REQUEST_CODE_AUTO_AUTH = 4102

        const val TAB_RECENTS = "auto_tab_recents"
        const val TAB_PLAYLISTS = "auto_tab_playlists"
        const val TAB_FAVORITES = "auto_tab_favorites"
        const val TAB_RADIOS = "auto_tab_radios"
        const val FOLDER_DOWNLOADS = "auto_folder_downloads"
        const val RADIO_PREFIX = "auto_radio|"
        const val LIVE_RADIO_PREFIX = "auto_live_radio|"

        /**
         * Followed by the playlist's numeric id, which callers parse with toLongOrNull and reject
         * when it is not a Long.
         */
        const val PLAYLIST_PREFIX = "auto_playlist|"
        const val SHUFFLE_FAVORITES_ID = "auto_shuffle|favorites"
        /**
         * Followed by a numeric playlist id, for example `auto_shuffle|playlist:7`.
         */
        const val SHUFFLE_PLAYLIST_PREFIX = "auto_shuffle|playlist:"
        const val TRACK_PREFIX = "auto_track|"

        /**
         * Scopes become the middle segment of a track id and decide which list becomes the queue
         * when that track is played; a playlist scope is `playlist:` plus the playlist id.
         */
        const val SCOPE_FAVORITES = "favorites"
        const val SCOPE_RECENTS = "recents"
        const val SCOPE_DOWNLOADS = "downloads"
        const val SCOPE_CATALOG = "catalog"
        const val SCOPE_SEARCH = "search"
        const val SCOPE_PLAYLIST_PREFIX = "playlist:"

        /**
         * Keys placed in the root's library params and item extras, read by the connected browsing
         * client.
         */
        const val EXTRA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
        const val EXTRA_CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        const val EXTRA_DOWNLOAD_STATUS = "android.media.extra.DOWNLOAD_STATUS"
        /**
         * Value stored under EXTRA_DOWNLOAD_STATUS by both track item builders when the vault
         * reports the track as downloaded.
         */
        const val STATUS_DOWNLOADED = 2L

        /**
         * The first value caps every queue built by buildTrackQueueResolution; the second caps
         * each of the two radio groups in the radios tab, while search uses its own limit of 8.
         */
        private const val MAX_AUTO_QUEUE_WINDOW = 250
        private const val MAX_AUTO_RADIOS_PER_GROUP = 40
        /**
         * NFD decomposition separates accents into nonspacing marks, and this pattern strips runs
         * of them.
         */
        private val DIACRITICS_REGEX = "\\p{Mn}+".toRegex()

        /**
         * For example scope `playlist:7` and track `abc` give `auto_track|playlist:7|abc`.
         */
        fun buildAutoTrackId(scope: String, trackId: String): String = "$TRACK_PREFIX$scope|$trackId"

        /**
         * Splitting with limit 3 keeps any further pipes inside the track id, so
         * `auto_track|recents|a|b` yields `a|b`; a missing or blank third part yields null.
         */
        fun extractTrackIdFromAutoId(autoMediaId: String): String? {
            if (!autoMediaId.startsWith(TRACK_PREFIX)) return null
            val parts = autoMediaId.split(*charArrayOf('|'), limit = 3)
            return parts.getOrNull(2)?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * The same params are attached to the root result; the extras announce content style and
     * search support, set both default hints to 1, and ask for space to be kept for the previous
     * and next buttons.
     */
    fun buildRootLibraryParams(): MediaLibraryService.LibraryParams {
        val extras = Bundle().apply {
            putBoolean(EXTRA_CONTENT_STYLE_SUPPORTED, true)
            putBoolean(EXTRA_SEARCH_SUPPORTED, true)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true)
            putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true)
        }
        return MediaLibraryService.LibraryParams.Builder()
            .setExtras(extras)
            .build()
    }

    /**
     * A client that asks for recent content gets the recent root, whose only children come from
     * buildQuickResumeItems; any other or null params get the main root.
     */
    fun getLibraryRoot(params: MediaLibraryService.LibraryParams?): LibraryResult<MediaItem> {
        val rootId = if (params?.isRecent == true) RECENT_ROOT_ID else ROOT_ID
        val rootItem = MediaItem.Builder()
            .setMediaId(rootId)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(appContext.getString(R.string.app_name))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build()
            )
            .build()
        return LibraryResult.ofItem(rootItem, buildRootLibraryParams())
    }

    /**
     * Every successful call, including an unknown parent, returns a list rather than an error;
     * only a failed auth check yields an error.
     */
    suspend fun getChildren(
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): LibraryResult<ImmutableList<MediaItem>> {
        // The repository reads and flow collections below run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // The error carries the caller's params so the client keeps its browse options.
            if (!authChecker()) return@withContext buildAuthRequiredError<ImmutableList<MediaItem>>(params)
            val items = when {
                parentId == ROOT_ID -> buildRootTabs()
                parentId == RECENT_ROOT_ID -> buildQuickResumeItems()
                parentId == TAB_RECENTS -> buildRecentsChildren()
                parentId == FOLDER_DOWNLOADS -> buildDownloadsChildren()
                parentId == TAB_PLAYLISTS -> buildPlaylistsChildren()
                parentId.startsWith(PLAYLIST_PREFIX) -> {
                    // A playlist id that is not a Long returns an empty page at once, skipping
                    // pagination.
                    val playlistId = parentId.removePrefix(PLAYLIST_PREFIX).toLongOrNull() ?: return@withContext LibraryResult.ofItemList(
                        ImmutableList.of(), params
                    )
                    buildPlaylistTrackChildren(playlistId)
                }
                parentId == TAB_FAVORITES -> buildFavoritesChildren()
                parentId == TAB_RADIOS -> buildRadiosChildren()
                else -> emptyList()
            }
            // The full child list is built on every call and then sliced, so each page request
            // rebuilds everything.
            LibraryResult.ofItemList(ImmutableList.copyOf(paginate(items, page, pageSize)), params)
        }
    }

    /**
     * Items that findItem cannot rebuild come back as a bad-value error rather than a missing
     * item.
     */
    suspend fun getItem(mediaId: String): LibraryResult<MediaItem> =
        withContext(Dispatchers.IO) {
            if (!authChecker()) return@withContext buildAuthRequiredError(null)
            val item = findItem(mediaId)
            if (item != null) LibraryResult.ofItem(item, null)
            else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
        }

    /**
     * Rebuilds one item from its id with the same builders browsing uses, so getItem and
     * getChildren return matching metadata.
     */
    private suspend fun findItem(mediaId: String): MediaItem? {
        return when {
            mediaId == ROOT_ID -> getLibraryRoot(null).value
            // The tab cases rebuild all four tabs and keep the one whose id matches.
            mediaId == TAB_RECENTS -> buildRootTabs().firstOrNull { it.mediaId == TAB_RECENTS }
            mediaId == TAB_PLAYLISTS -> buildRootTabs().firstOrNull { it.mediaId == TAB_PLAYLISTS }
            mediaId == TAB_FAVORITES -> buildRootTabs().firstOrNull { it.mediaId == TAB_FAVORITES }
            mediaId == TAB_RADIOS -> buildRootTabs().firstOrNull { it.mediaId == TAB_RADIOS }
            mediaId == FOLDER_DOWNLOADS -> {
                // The count comes from the first emission of the downloads flow.
                val downloadCount = repository.downloadedTracks.first().size
                buildDownloadsFolderItem(downloadCount)
            }
            mediaId.startsWith(PLAYLIST_PREFIX) -> {
                val playlistId = mediaId.removePrefix(PLAYLIST_PREFIX).toLongOrNull() ?: return null
                val summary = repository.playlistSummaries.first().firstOrNull { it.id == playlistId } ?: return null
                buildPlaylistBrowseItem(summary)
            }
            mediaId.startsWith(LIVE_RADIO_PREFIX) -> {
                val station = findLiveRadioById(mediaId.removePrefix(LIVE_RADIO_PREFIX)) ?: return null
                buildLiveRadioBrowseItem(station)
            }
            mediaId.startsWith(RADIO_PREFIX) -> {
                val radio = findContinuousRadioById(mediaId.removePrefix(RADIO_PREFIX)) ?: return null
                buildContinuousRadioBrowseItem(radio)
            }
            mediaId.startsWith(TRACK_PREFIX) -> {
                val trackId = extractTrackIdFromAutoId(mediaId) ?: return null
                // The requested id is kept as the media id, so the item keeps its scope for later
                // playback.
                repository.getTracksByIds(listOf(trackId))[trackId]?.let { buildPlayableTrackBrowseItem(it, mediaId) }
            }
            else -> repository.getTracksByIds(listOf(mediaId))[mediaId]?.let {
                // Any other id is looked up as a raw track id and, when found, returned under a
                // catalog-scoped id.
                buildPlayableTrackBrowseItem(it, buildAutoTrackId(SCOPE_CATALOG, it.id))
            }
        }
    }

    /**
     * Results come in a fixed group order: up to 8 live radios, up to 8 continuous radios, up to 8
     * playlists, then up to 25 tracks, so at most 49 items.
     */
    suspend fun search(query: String): List<MediaItem> = withContext(Dispatchers.IO) {
        if (!authChecker()) return@withContext emptyList()
        val trimmedQuery = query.trim()
        // A query that is empty after trimming returns no results without touching the repository.
        if (trimmedQuery.isBlank()) return@withContext emptyList()

        // Local matching compares accent-free lowercase text, while the repository's track search
        // below gets the trimmed query as typed.
        val normalizedQuery = normalizeForSearch(trimmedQuery)
        val results = ArrayList<MediaItem>(32)

        // A station matches when any of name, city, state, genre or frequency contains the query.
        getLiveRadiosWithFallback()
            .filter { station ->
                normalizeForSearch(station.name).contains(normalizedQuery) ||
                    normalizeForSearch(station.city).contains(normalizedQuery) ||
                    normalizeForSearch(station.state).contains(normalizedQuery) ||
                    normalizeForSearch(station.genre).contains(normalizedQuery) ||
                    normalizeForSearch(station.frequency).contains(normalizedQuery)
            }
            .take(8)
            .forEach { station ->
                results += buildLiveRadioBrowseItem(
                    station,
                    groupTitle = appContext.getString(R.string.auto_group_live_radios)
                )
            }

        // A continuous radio matches on name, genre or any artist name.
        getContinuousRadiosWithFallback()
            .filter { radio ->
                normalizeForSearch(radio.name).contains(normalizedQuery) ||
                    normalizeForSearch(radio.genre).contains(normalizedQuery) ||
                    radio.artists.any { artist -> normalizeForSearch(artist).contains(normalizedQuery) }
            }
            .take(8)
            .forEach { radio ->
                results += buildContinuousRadioBrowseItem(
                    radio,
                    groupTitle = appContext.getString(R.string.auto_group_continuous_radios)
                )
            }

        // Playlists match on name or description, from the first emission of the summaries flow.
        repository.playlistSummaries.first()
            .filter { summary ->
                normalizeForSearch(summary.name).contains(normalizedQuery) ||
                    normalizeForSearch(summary.description).contains(normalizedQuery)
            }
            .take(8)
            .forEach { summary ->
                results += buildPlaylistBrowseItem(
                    summary,
                    groupTitle = appContext.getString(R.string.auto_group_playlists)
                )
            }

        // The group title makes the client show these under one heading, and the search scope
        // makes a tapped result queue that artist's tracks.
        repository.searchTracksSnapshot(trimmedQuery, limit = 25).forEach { track ->
            results += buildPlayableTrackBrowseItem(
                track,
                autoMediaId = buildAutoTrackId(SCOPE_SEARCH, track.id),
                groupTitle = appContext.getString(R.string.auto_group_tracks)
            )
        }

        results
    }

    /**
     * search reruns for every page, so paging depends on the underlying results staying the same
     * between calls.
     */
    suspend fun getSearchResult(
        query: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): LibraryResult<ImmutableList<MediaItem>> {
        // This check turns a failed auth into an error result; search alone would return an empty
        // list.
        if (!authChecker()) return buildAuthRequiredError(params)
        val results = search(query)
        return LibraryResult.ofItemList(ImmutableList.copyOf(paginate(results, page, pageSize)), params)
    }

    /**
     * Turns a media-item playback request into a resolved queue, start index and start position. It
     * returns null when nothing needs resolving and an empty resolution when the auth check fails.
     * Otherwise it picks one primary item and routes either on its voice search query or on its media
     * id, exact value or prefix, to resolver helpers. Any other ids are looked up as tracks in the
     * repository.
     */
    suspend fun resolvePlaybackSelection(
        requestedItems: List<MediaItem>,
        requestedStartIndex: Int,
        requestedStartPositionMs: Long,
    ): ResolvedAutoPlayback? {
        // An empty request has nothing to resolve.
        if (requestedItems.isEmpty()) return null
        // Only items without a local configuration need to be resolved here.
        if (requestedItems.none { it.localConfiguration == null }) return null
        // A failed auth check yields an empty, non-null resolution, which is distinct from the
        // null returned when there is nothing to resolve.
        if (!authChecker()) {
            return ResolvedAutoPlayback(
                mediaItems = emptyList(),
                startIndex = 0,
                startPositionMs = 0L,
                tracks = emptyList(),
            )
        }

        // A negative index is clamped to 0, and an index past the end falls back to the first
        // item, so index 5 of 3 items selects item 0.
        val primarySelection =
            requestedItems.getOrNull(requestedStartIndex.coerceAtLeast(0))
                ?: requestedItems.first()
        // A search query wins over the media id; a whitespace-only query trims to empty and falls
        // through to the id checks.
        val searchQuery = primarySelection.requestMetadata.searchQuery?.trim().orEmpty()
        if (searchQuery.isNotBlank()) {
            return resolveVoiceSearchPlayback(searchQuery)
        }
        val selectedMediaId = primarySelection.mediaId

        // The string literals below equal RESUME_LAST_ID, LIVE_RADIO_PREFIX, RADIO_PREFIX,
        // SHUFFLE_FAVORITES_ID, SHUFFLE_PLAYLIST_PREFIX, PLAYLIST_PREFIX and TRACK_PREFIX, which
        // is how ids produced by the browse builders reach these branches.
        when {
            selectedMediaId == "auto_resume_last" -> {
                // Resumption ignores the requested start index and position and uses the saved
                // session.
                return resolvePlaybackResumption()
            }
            selectedMediaId.startsWith("auto_live_radio|") -> {
                val stationId = selectedMediaId.removePrefix("auto_live_radio|")
                return resolveLiveRadioPlayback(stationId)
            }
            selectedMediaId.startsWith("auto_radio|") -> {
                val trackId = selectedMediaId.removePrefix("auto_radio|")
                // The text after the prefix is the continuous radio's id.
                return resolveContinuousRadioPlayback(trackId)
            }
            selectedMediaId == "auto_shuffle|favorites" -> {
                // first() takes the flow's next emission, suspending until one arrives; shuffled
                // queues always start at index 0.
                val shuffledTracks =
                    repository.favoriteTracks
                        .first()
                        .shuffled()
                return buildTrackQueueResolution(shuffledTracks, requestedStartIndex = 0)
            }
            selectedMediaId.startsWith("auto_shuffle|playlist:") -> {
                // A playlist id that does not parse as a Long makes the whole call return null.
                val playlistId =
                    selectedMediaId.removePrefix("auto_shuffle|playlist:").toLongOrNull()
                        ?: return null
                val shuffledTracks =
                    repository.observeOrderedPlaylistTracks(playlistId).first().shuffled()
                return buildTrackQueueResolution(shuffledTracks, requestedStartIndex = 0)
            }
            selectedMediaId.startsWith("auto_playlist|") -> {
                val playlistId =
                    selectedMediaId.removePrefix("auto_playlist|").toLongOrNull()
                        ?: return null
                // A playlist folder played as a whole always starts at its first track.
                val playlistTracks = repository.observeOrderedPlaylistTracks(playlistId).first()
                return buildTrackQueueResolution(playlistTracks, requestedStartIndex = 0)
            }
            selectedMediaId.startsWith("auto_track|") -> {
                // The scope inside the id decides which list becomes the queue around the chosen
                // track.
                return resolveScopedTrackPlayback(selectedMediaId)
            }
            else -> {
                // The order of the request is kept, while blank ids and ids the repository does
                // not return are dropped, which can shift positions.
                val trackIds =
                    requestedItems
                        .map(MediaItem::mediaId)
                        .filter(String::isNotBlank)
                // The repository returns a map keyed by track id, and missing ids are simply
                // absent from it.
                val tracksById = repository.getTracksByIds(trackIds)
                val requestedQueue = trackIds.mapNotNull(tracksById::get)
                // This check also keeps lastIndex from being -1, since coerceIn(0, -1) would
                // throw.
                if (requestedQueue.isEmpty()) return null
                // The index is clamped to the filtered queue, so index 4 with 3 found tracks
                // starts at index 2.
                return buildTrackQueueResolution(
                    baseTracks = requestedQueue,
                    requestedStartIndex = requestedStartIndex.coerceIn(0, requestedQueue.lastIndex),
                    startPositionMs = requestedStartPositionMs.coerceAtLeast(0L),
                )
            }
        }
    }

    /**
     * Chooses between three sources: the saved queue, a saved live radio, or a fallback chain of
     * recently played, then favorites, then up to 40 playable tracks.
     */
    suspend fun resolvePlaybackResumption(): ResolvedAutoPlayback? = withContext(Dispatchers.IO) {
        if (!authChecker()) return@withContext null
        val snapshot = sessionStore.load()
        val baseTracks = when {
            // No saved session or an empty saved queue starts the fallback chain, whose result is
            // queued from index 0 at the end.
            snapshot == null || snapshot.queue.isEmpty() -> {
                val recents = repository.recentlyPlayed.first()
                if (recents.isNotEmpty()) recents else {
                    val favorites = repository.favoriteTracks.first()
                    if (favorites.isNotEmpty()) favorites else repository.getPlayableTracksSnapshot(limit = 40)
                }
            }
            // A saved live radio is replayed fresh when the station is still listed; otherwise the
            // first saved track is replayed with the saved live state and reconnecting cleared.
            snapshot.activeLiveRadio != null -> {
                val liveId = snapshot.activeLiveRadio.id
                val liveRadios = getLiveRadiosWithFallback()
                val station = liveRadios.find { it.id == liveId }
                if (station != null) return@withContext resolveLiveRadioPlayback(station.id)
                val existingTrack = snapshot.queue.first()
                return@withContext ResolvedAutoPlayback(
                    mediaItems = listOf(toPlayableMediaItem(existingTrack)),
                    startIndex = 0,
                    startPositionMs = 0L,
                    tracks = listOf(existingTrack),
                    activeRadio = null,
                    activeLiveRadio = snapshot.activeLiveRadio.copy(isReconnecting = false),
                    availableLiveStations = liveRadios
                )
            }
            else -> {
                // Stored entries are refreshed by id and kept when the repository no longer
                // returns them, so the queue keeps the snapshot's length and order and
                // currentIndex still points at the same track.
                val refreshedQueue = repository.getTracksByIds(snapshot.queue.map { it.id }).let { refreshed ->
                    snapshot.queue.map { refreshed[it.id] ?: it }
                }
                // The queue is non-empty in this branch, so the clamp is valid; index 7 in a
                // 5-track queue becomes 4.
                val safeIndex = snapshot.currentIndex.coerceIn(0, refreshedQueue.lastIndex)
                // This branch returns the whole saved queue directly, without the 250-track
                // window, and keeps the saved position.
                return@withContext ResolvedAutoPlayback(
                    mediaItems = refreshedQueue.map { toPlayableMediaItem(it) },
                    startIndex = safeIndex,
                    startPositionMs = snapshot.positionMs.coerceAtLeast(0L),
                    tracks = refreshedQueue,
                    activeRadio = snapshot.activeRadio?.copy(isLoadingMore = false)
                )
            }
        }
        // Only the fallback chain reaches this line, since the other two branches return directly.
        if (baseTracks.isEmpty()) null else buildTrackQueueResolution(baseTracks, 0)
    }

    /**
     * Fixed list of the four root tabs in display order; findItem rebuilds this list to answer
     * single-tab lookups.
     */
    private fun buildRootTabs(): List<MediaItem> = listOf(
        buildTabItem(
            mediaId = TAB_RECENTS,
            title = appContext.getString(R.string.auto_tab_recents),
            iconRes = R.drawable.ic_auto_recents,
            browsableHint = 1,
            playableHint = 1,
            mediaType = 20
        ),
        buildTabItem(
            mediaId = TAB_PLAYLISTS,
            title = appContext.getString(R.string.auto_tab_playlists),
            iconRes = R.drawable.ic_auto_playlists,
            browsableHint = 2,
            playableHint = 1,
            mediaType = 24
        ),
        buildTabItem(
            mediaId = TAB_FAVORITES,
            title = appContext.getString(R.string.auto_tab_favorites),
            iconRes = R.drawable.ic_auto_favorites,
            browsableHint = 1,
            playableHint = 1,
            mediaType = 20
        ),
        buildTabItem(
            mediaId = TAB_RADIOS,
            title = appContext.getString(R.string.auto_tab_radios),
            iconRes = R.drawable.ic_auto_radios,
            browsableHint = 2,
            playableHint = 2,
            mediaType = 31
        )
    )

    /**
     * Hints are stored per tab in the extras, and the icon is exposed as an android.resource URI
     * so the client can load it.
     */
    private fun buildTabItem(
        mediaId: String,
        title: String,
        iconRes: Int,
        mediaType: Int,
        browsableHint: Int,
        playableHint: Int
    ): MediaItem {
        val extras = Bundle().apply {
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", browsableHint)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", playableHint)
        }
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtworkUri(drawableResourceUri(iconRes))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(mediaType)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * Yields at most one item. A saved session offers its current track under RESUME_LAST_ID, so
     * playing it routes to resolvePlaybackResumption; otherwise the newest recent track or the
     * first playable one is offered with a recents scope.
     */
    private suspend fun buildQuickResumeItems(): List<MediaItem> {
        val snapshot = sessionStore.load()
        if (snapshot != null && snapshot.queue.isNotEmpty()) {
            // The saved index is clamped to the queue, so a stale index past the end picks the
            // last track.
            val current = snapshot.queue[snapshot.currentIndex.coerceIn(0, snapshot.queue.lastIndex)]
            return listOf(buildPlayableTrackBrowseItem(current, RESUME_LAST_ID))
        }
        val recent = repository.recentlyPlayed.first().firstOrNull()
        if (recent != null) return listOf(buildPlayableTrackBrowseItem(recent, buildAutoTrackId(SCOPE_RECENTS, recent.id)))
        val fallback = repository.getPlayableTracksSnapshot(limit = 1).firstOrNull() ?: return emptyList()
        return listOf(buildPlayableTrackBrowseItem(fallback, buildAutoTrackId(SCOPE_RECENTS, fallback.id)))
    }

    /**
     * A downloads folder comes first when anything is downloaded, then either the recently played
     * tracks or, only when there are none, up to 30 catalog picks.
     */
    private suspend fun buildRecentsChildren(): List<MediaItem> {
        val items = ArrayList<MediaItem>(32)
        val downloads = repository.downloadedTracks.first()
        if (downloads.isNotEmpty()) items += buildDownloadsFolderItem(downloads.size, appContext.getString(R.string.auto_group_quick_access))

        val recents = repository.recentlyPlayed.first()
        if (recents.isNotEmpty()) {
            items += recents.map { track ->
                buildPlayableTrackBrowseItem(
                    track,
                    autoMediaId = buildAutoTrackId(SCOPE_RECENTS, track.id),
                    groupTitle = appContext.getString(R.string.auto_group_recently_played)
                )
            }
            // Returning here keeps catalog picks out whenever recents exist.
            return items
        }

        val fallbackTracks = repository.getPlayableTracksSnapshot(limit = 30)
        items += fallbackTracks.map { track ->
            buildPlayableTrackBrowseItem(
                track,
                autoMediaId = buildAutoTrackId(SCOPE_CATALOG, track.id),
                groupTitle = appContext.getString(R.string.auto_group_catalog_picks)
            )
        }
        return items
    }

    /**
     * Each track carries the downloads scope, so playing one queues all downloads around it.
     */
    private suspend fun buildDownloadsChildren(): List<MediaItem> =
        repository.downloadedTracks.first().map { track ->
            buildPlayableTrackBrowseItem(
                track,
                autoMediaId = buildAutoTrackId(SCOPE_DOWNLOADS, track.id)
            )
        }

    private suspend fun buildPlaylistsChildren(): List<MediaItem> =
        repository.playlistSummaries.first().map { summary -> buildPlaylistBrowseItem(summary) }

    /**
     * A playlist with two or more tracks gets a shuffle shortcut first; each track carries the
     * playlist scope so playing it queues the playlist from that track.
     */
    private suspend fun buildPlaylistTrackChildren(playlistId: Long): List<MediaItem> {
        val tracks = repository.observeOrderedPlaylistTracks(playlistId).first()
        if (tracks.isEmpty()) return emptyList()
        // One extra slot leaves room for the shuffle shortcut.
        val items = ArrayList<MediaItem>(tracks.size + 1)
        if (tracks.size >= 2) {
            items += buildShuffleShortcutItem(
                mediaId = SHUFFLE_PLAYLIST_PREFIX + playlistId,
                title = appContext.getString(R.string.auto_shuffle_playlist),
                subtitle = appContext.getString(R.string.auto_playlist_track_count, tracks.size)
            )
        }
        items += tracks.map { track ->
            buildPlayableTrackBrowseItem(track, buildAutoTrackId(SCOPE_PLAYLIST_PREFIX + playlistId, track.id))
        }
        return items
    }

    /**
     * Same layout as a playlist: a shuffle shortcut when there are at least two favorites, then
     * each favorite with the favorites scope.
     */
    private suspend fun buildFavoritesChildren(): List<MediaItem> {
        val favorites = repository.favoriteTracks.first()
        if (favorites.isEmpty()) return emptyList()
        val items = ArrayList<MediaItem>(favorites.size + 1)
        if (favorites.size >= 2) {
            items += buildShuffleShortcutItem(
                mediaId = SHUFFLE_FAVORITES_ID,
                title = appContext.getString(R.string.auto_shuffle_favorites),
                subtitle = appContext.getString(R.string.auto_playlist_track_count, favorites.size)
            )
        }
        items += favorites.map { track ->
            buildPlayableTrackBrowseItem(track, buildAutoTrackId(SCOPE_FAVORITES, track.id))
        }
        return items
    }

    /**
     * Live stations come first and only those with a failover URL are listed, since
     * resolveLiveRadioPlayback returns null without one; each group is capped at 40.
     */
    private suspend fun buildRadiosChildren(): List<MediaItem> {
        val liveRadios = getLiveRadiosWithFallback()
        val continuousRadios = getContinuousRadiosWithFallback()
        val items = ArrayList<MediaItem>(liveRadios.size + continuousRadios.size)
        items += liveRadios
            .filter { station -> station.orderedFailoverUrls().isNotEmpty() }
            .take(MAX_AUTO_RADIOS_PER_GROUP)
            .map { station ->
                buildLiveRadioBrowseItem(
                    station = station,
                    groupTitle = appContext.getString(R.string.auto_group_live_radios)
                )
            }
        // Continuous radios are listed without a URL check; playback fails later only when no
        // tracks can be found.
        items += continuousRadios
            .take(MAX_AUTO_RADIOS_PER_GROUP)
            .map { radio ->
                buildContinuousRadioBrowseItem(
                    radio = radio,
                    groupTitle = appContext.getString(R.string.auto_group_continuous_radios)
                )
            }
        return items
    }

    /**
     * The subtitle shows the count passed in; the group title is added only when it is not blank.
     */
    private fun buildDownloadsFolderItem(downloadCount: Int, groupTitle: String? = null): MediaItem {
        val extras = Bundle().apply {
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            if (!groupTitle.isNullOrBlank()) putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
        }
        return MediaItem.Builder()
            .setMediaId(FOLDER_DOWNLOADS)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(appContext.getString(R.string.auto_folder_downloads_title))
                    .setSubtitle(appContext.getString(R.string.auto_folder_downloads_subtitle, downloadCount))
                    .setArtworkUri(drawableResourceUri(R.drawable.ic_auto_downloads))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * Shortcuts are playable but not browsable, so selecting one goes straight to
     * resolvePlaybackSelection with its shuffle id.
     */
    private fun buildShuffleShortcutItem(
        mediaId: String,
        title: String,
        subtitle: String
    ): MediaItem = MediaItem.Builder()
        .setMediaId(mediaId)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setArtworkUri(drawableResourceUri(R.drawable.ic_auto_shuffle))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build()
        )
        .build()

    /**
     * Artwork tries the cover URL, else the fallback artwork, and uses the playlist drawable when
     * that value is null or resolveArtworkUri rejects it, for example a local file path that does
     * not exist.
     */
    private fun buildPlaylistBrowseItem(
        playlist: PlaylistSummaryRow,
        groupTitle: String? = null
    ): MediaItem {
        val extras = Bundle().apply {
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            if (!groupTitle.isNullOrBlank()) putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
        }
        return MediaItem.Builder()
            .setMediaId(PLAYLIST_PREFIX + playlist.id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(playlist.name)
                    .setSubtitle(appContext.getString(R.string.auto_playlist_track_count, playlist.trackCount))
                    .setArtworkUri(resolveArtworkUri(playlist.coverUrl ?: playlist.fallbackArtwork) ?: drawableResourceUri(R.drawable.ic_auto_playlists))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * The station's subtitle label is used as both subtitle and artist, and its cover falls back
     * to the radios drawable.
     */
    private fun buildLiveRadioBrowseItem(
        station: PanelLiveRadioItem,
        groupTitle: String? = null
    ): MediaItem {
        val extras = Bundle().apply {
            if (!groupTitle.isNullOrBlank()) putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
        }
        return MediaItem.Builder()
            .setMediaId(LIVE_RADIO_PREFIX + station.id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setSubtitle(station.subtitleLabel)
                    .setArtist(station.subtitleLabel)
                    .setArtworkUri(resolveArtworkUri(station.coverUrl) ?: drawableResourceUri(R.drawable.ic_auto_radios))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * The subtitle joins genre and at most three artists; genre `Rock` with artists A, B, C, D
     * gives `Rock • A, B, C`, and no genre with no artists uses the now-playing string.
     */
    private fun buildContinuousRadioBrowseItem(
        radio: PanelRadioItem,
        groupTitle: String? = null
    ): MediaItem {
        val extras = Bundle().apply {
            if (!groupTitle.isNullOrBlank()) putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
        }
        val subtitle = buildString {
            if (radio.genre.isNotBlank()) append(radio.genre)
            if (radio.artists.isNotEmpty()) {
                if (isNotEmpty()) append(" • ")
                append(radio.artists.take(3).joinToString(", "))
            }
        }.ifBlank { appContext.getString(R.string.radio_now_playing) }

        return MediaItem.Builder()
            .setMediaId(RADIO_PREFIX + radio.id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(radio.name)
                    .setSubtitle(subtitle)
                    .setArtist(subtitle)
                    .setArtworkUri(resolveArtworkUri(radio.coverUrl) ?: drawableResourceUri(R.drawable.ic_auto_radios))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * The media id passed in carries the scope that playback later parses; the download status
     * extra is set only for tracks the vault reports as downloaded.
     */
    private fun buildPlayableTrackBrowseItem(
        track: TrackEntity,
        autoMediaId: String,
        groupTitle: String? = null
    ): MediaItem {
        val extras = Bundle().apply {
            if (!groupTitle.isNullOrBlank()) putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle)
            if (offlineVaultManager.isDownloaded(track.id)) putLong(EXTRA_DOWNLOAD_STATUS, STATUS_DOWNLOADED)
        }
        return MediaItem.Builder()
            .setMediaId(autoMediaId)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist(track.artist)
                    .setSubtitle(track.artist)
                    .setAlbumTitle(track.album)
                    .setArtworkUri(resolveArtworkUri(track.artworkPath))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(extras)
                    .build()
            )
            .build()
    }

    /**
     * Rebuilds the list the track was shown in and starts the queue at that track, so tapping a
     * favorite queues all favorites from there.
     */
    private suspend fun resolveScopedTrackPlayback(autoMediaId: String): ResolvedAutoPlayback? {
        val parts = autoMediaId.split(*charArrayOf('|'), limit = 3)
        // An id without a track part, such as `auto_track|favorites`, cannot be resolved.
        if (parts.size < 3) return null
        val scope = parts[1]
        val trackId = parts[2]
        val scopedTracks = when {
            scope == SCOPE_FAVORITES -> repository.favoriteTracks.first()
            scope == SCOPE_RECENTS -> repository.recentlyPlayed.first()
            scope == SCOPE_DOWNLOADS -> repository.downloadedTracks.first()
            // A playlist scope whose id is not a Long gives an empty list, leaving only the
            // selected track.
            scope.startsWith(SCOPE_PLAYLIST_PREFIX) -> {
                scope.removePrefix(SCOPE_PLAYLIST_PREFIX).toLongOrNull()?.let { playlistId ->
                    repository.observeOrderedPlaylistTracks(playlistId).first()
                } ?: emptyList()
            }
            // Catalog scope uses a fresh snapshot of up to 60 playable tracks, which may not match
            // the list the track was shown in.
            scope == SCOPE_CATALOG -> repository.getPlayableTracksSnapshot(limit = 60)
            // A search result queues every track by the same artist, or only the track itself when
            // it has no artist or no artist tracks are found; an unknown track id ends the call
            // with null.
            scope == SCOPE_SEARCH -> {
                val selectedTrack = repository.getTracksByIds(listOf(trackId))[trackId] ?: return null
                val artist = selectedTrack.artist?.takeIf { it.isNotBlank() }
                val artistTracks = if (artist != null) repository.getTracksByArtist(artist) else emptyList()
                if (artistTracks.isNotEmpty()) artistTracks else listOf(selectedTrack)
            }
            else -> emptyList()
        }

        // The selected track is put in front when the scope no longer contains it.
        val queueBase = if (scopedTracks.any { it.id == trackId }) {
            scopedTracks
        } else {
            // When the repository does not know the track either, the scope list is used unchanged
            // and the queue starts at 0.
            repository.getTracksByIds(listOf(trackId))[trackId]?.let { listOf(it) + scopedTracks } ?: scopedTracks
        }
        if (queueBase.isEmpty()) return null
        // indexOfFirst gives -1 when the track is absent, and the clamp turns that into 0.
        val startIndex = queueBase.indexOfFirst { it.id == trackId }.coerceAtLeast(0)
        return buildTrackQueueResolution(queueBase, startIndex)
    }

    /**
     * Wraps a station as one synthetic track whose id starts with `live_radio:`, which
     * toPlayableMediaItem uses to mark it as a radio station.
     */
    private suspend fun resolveLiveRadioPlayback(liveId: String): ResolvedAutoPlayback? {
        val liveRadios = getLiveRadiosWithFallback()
        val station = liveRadios.find { it.id == liveId } ?: return null
        // The first failover URL becomes the stream URL; a station without any cannot be played.
        val streamUrl = station.orderedFailoverUrls().firstOrNull() ?: return null
        val liveTrack = TrackEntity(
            id = "live_radio:${station.id}",
            uri = streamUrl,
            title = station.name,
            artist = station.subtitleLabel,
            album = station.frequency.ifBlank { station.genre.ifBlank { "Rádio Ao Vivo" } },
            durationMs = 0L,
            mimeType = "audio/mpeg",
            fileSizeBytes = 0L,
            sourceFolderUri = "upmusic-panel://live-radio",
            sourceFolderName = "AO VIVO",
            sourceType = "LIVE_RADIO",
            artworkPath = station.coverUrl,
            genre = station.genre.takeIf { it.isNotBlank() }
        )
        // The full station list is passed along with the chosen station.
        return ResolvedAutoPlayback(
            mediaItems = listOf(toPlayableMediaItem(liveTrack)),
            startIndex = 0,
            startPositionMs = 0L,
            tracks = listOf(liveTrack),
            activeRadio = null,
            activeLiveRadio = ActiveLiveRadioUiState(
                id = station.id,
                name = station.name,
                genre = station.genre,
                city = station.city,
                state = station.state,
                frequency = station.frequency,
                description = station.description,
                coverUrl = station.coverUrl,
                streamUrl = streamUrl,
                proxyStreamUrl = station.proxyStreamUrl,
                hlsStreamUrl = station.hlsStreamUrl,
                backupStreamUrl = station.backupStreamUrl,
                isLive = station.isLive,
                isUsingFallbackProxy = station.usesHttpsProxy && streamUrl == station.proxyStreamUrl,
                isReconnecting = false
            ),
            availableLiveStations = liveRadios
        )
    }

    /**
     * The stream key falls back from key to genre to id. The radio's initial tracks are used when
     * present; otherwise up to 50 tracks are fetched, and a failed fetch counts as no tracks.
     */
    private suspend fun resolveContinuousRadioPlayback(radioId: String): ResolvedAutoPlayback? {
        val radio = findContinuousRadioById(radioId) ?: return null
        val streamKey = radio.key.ifBlank { radio.genre.ifBlank { radio.id } }
        val streamTracks = if (radio.initialTracks.isNotEmpty()) {
            radio.initialTracks.map { repository.panelTrackToEntity(it) }
        } else {
            runCatching { repository.fetchRadioStreamTracks(streamKey, 50, emptyList()) }
                .getOrDefault(emptyList())
        }
        // With no tracks at all there is nothing to queue.
        if (streamTracks.isEmpty()) return null
        val radioUiState = ActiveRadioUiState(
            radioId = radio.id,
            streamKey = streamKey,
            name = radio.name,
            genre = radio.genre,
            artists = radio.artists,
            coverUrl = radio.coverUrl,
            isLoadingMore = false
        )
        return ResolvedAutoPlayback(
            mediaItems = streamTracks.map { toPlayableMediaItem(it) },
            startIndex = 0,
            startPositionMs = 0L,
            tracks = streamTracks,
            activeRadio = radioUiState
        )
    }

    /**
     * Tries sources in a fixed order and plays the first one that yields something: keyword
     * matches for favorites or recents, repository track search, a live station, a continuous
     * radio, a playlist by name, and finally the saved session.
     */
    private suspend fun resolveVoiceSearchPlayback(query: String): ResolvedAutoPlayback? {
        val normalized = normalizeForSearch(query)
        // The keywords are matched against the accent-free lowercase query, so accented and
        // capitalised spellings match too.
        if (normalized.contains("favorit") || normalized.contains("curtid")) {
            repository.favoriteTracks.first().takeIf { it.isNotEmpty() }?.let {
                return buildTrackQueueResolution(it, 0)
            }
        }
        if (normalized.contains("recent")) {
            repository.recentlyPlayed.first().takeIf { it.isNotEmpty() }?.let {
                return buildTrackQueueResolution(it, 0)
            }
        }
        // The repository search gets the query unnormalized, and up to 40 matches are queued from
        // the first.
        repository.searchTracksSnapshot(query, limit = 40).takeIf { it.isNotEmpty() }?.let {
            return buildTrackQueueResolution(it, 0)
        }

        // Live station matching here looks only at name, frequency and city, fewer fields than
        // browse search uses.
        val liveRadioMatch = getLiveRadiosWithFallback().firstOrNull { station ->
            normalizeForSearch(station.name).contains(normalized) ||
                normalizeForSearch(station.frequency).contains(normalized) ||
                normalizeForSearch(station.city).contains(normalized)
        }
        if (liveRadioMatch != null) {
            return resolveLiveRadioPlayback(liveRadioMatch.id)
        }

        val radioMatch = getContinuousRadiosWithFallback().firstOrNull { radio ->
            normalizeForSearch(radio.name).contains(normalized) ||
                normalizeForSearch(radio.genre).contains(normalized) ||
                radio.artists.any { artist -> normalizeForSearch(artist).contains(normalized) }
        }
        if (radioMatch != null) {
            return resolveContinuousRadioPlayback(radioMatch.id)
        }

        val playlistMatch = repository.playlistSummaries.first().firstOrNull { summary ->
            normalizeForSearch(summary.name).contains(normalized)
        }
        // A matching playlist with no tracks falls through to resumption.
        if (playlistMatch != null) {
            val playlistTracks = repository.observeOrderedPlaylistTracks(playlistMatch.id).first()
            if (playlistTracks.isNotEmpty()) return buildTrackQueueResolution(playlistTracks, 0)
        }

        return resolvePlaybackResumption()
    }

    /**
     * Clamps the start index into the list, trims the list to a window of at most 250 tracks, and
     * maps each track to a playable item; an empty list gives null.
     */
    private fun buildTrackQueueResolution(
        baseTracks: List<TrackEntity>,
        requestedStartIndex: Int,
        startPositionMs: Long = 0L
    ): ResolvedAutoPlayback? {
        if (baseTracks.isEmpty()) return null
        val (visibleTracks, adjustedIndex) = sliceQueueWindow(
            tracks = baseTracks,
            startIndex = requestedStartIndex.coerceIn(0, baseTracks.lastIndex),
            maxSize = MAX_AUTO_QUEUE_WINDOW
        )
        return ResolvedAutoPlayback(
            mediaItems = visibleTracks.map { toPlayableMediaItem(it) },
            startIndex = adjustedIndex,
            startPositionMs = startPositionMs,
            tracks = visibleTracks
        )
    }

    /**
     * The item's media id is the raw track id, not a scoped browse id. A downloaded track plays
     * from the vault URI, and any http or https source URI is also copied into the extras.
     */
    internal fun toPlayableMediaItem(track: TrackEntity): MediaItem {
        val artworkUri = resolveArtworkUri(track.artworkPath)
        val extras = Bundle().apply {
            if (track.uri.startsWith("http", ignoreCase = true)) {
                putString("upmusic_remote_stream_url", track.uri)
            }
            if (offlineVaultManager.isDownloaded(track.id)) {
                putLong(EXTRA_DOWNLOAD_STATUS, STATUS_DOWNLOADED)
            }
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist)
            .setAlbumTitle(track.album)
            .setArtworkUri(artworkUri)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(
                if (track.id.startsWith("live_radio:")) MediaMetadata.MEDIA_TYPE_RADIO_STATION
                else MediaMetadata.MEDIA_TYPE_MUSIC
            )
            .setExtras(extras)
            .build()

        // The vault is checked again here, so the metadata extras and the chosen URI use separate
        // lookups.
        val mediaUri = if (offlineVaultManager.isDownloaded(track.id)) {
            OfflineVaultManager.buildVaultUri(track.id)
        } else {
            Uri.parse(track.uri)
        }

        return MediaItem.Builder()
            .setMediaId(track.id)
            .setUri(mediaUri)
            .setMediaMetadata(metadata)
            .apply {
                // A URI containing `.m3u8` gets the HLS MIME type first; otherwise a non-blank
                // stored MIME type is used, and if neither applies no MIME type is set.
                when {
                    track.uri.contains(".m3u8", ignoreCase = true) -> setMimeType("application/x-mpegURL")
                    track.mimeType.isNotBlank() -> setMimeType(track.mimeType)
                }
            }
            .build()
    }

    /**
     * Uses the cached list when it is non-empty and refreshes only when it is empty; a failed
     * refresh gives an empty list.
     */
    private suspend fun getLiveRadiosWithFallback(): List<PanelLiveRadioItem> {
        val cached = repository.panelLiveRadios.value
        if (cached.isNotEmpty()) return cached
        return runCatching { repository.refreshLiveRadios() }.getOrDefault(emptyList())
    }

    /**
     * Same cache-then-refresh rule for continuous radios.
     */
    private suspend fun getContinuousRadiosWithFallback(): List<PanelRadioItem> {
        val cached = repository.panelRadios.value
        if (cached.isNotEmpty()) return cached
        return runCatching { repository.refreshRadios() }.getOrDefault(emptyList())
    }

    private suspend fun findLiveRadioById(liveId: String): PanelLiveRadioItem? =
        getLiveRadiosWithFallback().firstOrNull { it.id == liveId }

    private suspend fun findContinuousRadioById(radioId: String): PanelRadioItem? =
        getContinuousRadiosWithFallback().firstOrNull { it.id == radioId }

    /**
     * Builds an authentication-expired error whose extras carry a label and a PendingIntent that
     * opens MainActivity as a new task, clearing activities above it, so the client can offer a
     * button to sign in.
     */
    private fun <T : Any> buildAuthRequiredError(params: MediaLibraryService.LibraryParams?): LibraryResult<T> {
        val authIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            REQUEST_CODE_AUTO_AUTH,
            authIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val sessionError = SessionError(
            SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED,
            appContext.getString(R.string.auto_auth_required_message),
            Bundle().apply {
                putString("android.media.extras.ERROR_RESOLUTION_ACTION_LABEL", appContext.getString(R.string.auto_auth_resolution_label))
                putParcelable("android.media.extras.ERROR_RESOLUTION_ACTION_INTENT", pendingIntent)
            }
        )
        // Params are attached only when the caller supplied them.
        return if (params != null) {
            LibraryResult.ofError(sessionError, params)
        } else {
            LibraryResult.ofError(sessionError)
        }
    }

    /**
     * Blank paths give null. Paths with an http, https, content or android.resource scheme are
     * parsed as they are; anything else is treated as a local file and becomes a file URI only
     * when it exists.
     */
    private fun resolveArtworkUri(path: String?): Uri? {
        val normalized = path?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return when {
            normalized.startsWith("https://", ignoreCase = true) ||
                normalized.startsWith("http://", ignoreCase = true) ||
                normalized.startsWith("content://", ignoreCase = true) ||
                normalized.startsWith("android.resource://", ignoreCase = true) -> Uri.parse(normalized)
            else -> File(normalized).takeIf { it.exists() }?.let { Uri.fromFile(it) }
        }
    }

    private fun drawableResourceUri(resId: Int): Uri {
        val resourceName = appContext.resources.getResourceEntryName(resId)
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(appContext.packageName)
            .appendPath("drawable")
            .appendPath(resourceName)
            .build()
    }

    /**
     * Returns one page of items. With 45 items and page size 20, page 2 covers indexes 40 to 44,
     * and page 3 is empty; a negative page or a page size of zero or less also gives an empty
     * page.
     */
    private fun paginate(
        items: List<MediaItem>,
        page: Int,
        pageSize: Int
    ): List<MediaItem> {
        if (items.isEmpty() || page < 0 || pageSize <= 0) return emptyList()
        // Long arithmetic keeps a large page times page size from overflowing Int before the
        // bounds check.
        val fromIndex = page.toLong() * pageSize
        if (fromIndex >= items.size) return emptyList()
        val toIndex = (fromIndex + pageSize).coerceAtMost(items.size.toLong()).toInt()
        return items.subList(fromIndex.toInt(), toIndex)
    }

    /**
     * Returns a window of at most maxSize tracks and the start index inside it. The window starts
     * a quarter of maxSize before the start track and is shifted back when it would pass the end.
     */
    private fun sliceQueueWindow(
        tracks: List<TrackEntity>,
        startIndex: Int,
        maxSize: Int
    ): Pair<List<TrackEntity>, Int> {
        // Lists that already fit are returned whole with the index unchanged.
        if (tracks.size <= maxSize) return tracks to startIndex
        val targetWindowStart = (startIndex - (maxSize / 4)).coerceAtLeast(0)
        val windowEnd = (targetWindowStart + maxSize).coerceAtMost(tracks.size)
        val actualWindowStart = (windowEnd - maxSize).coerceAtLeast(0)
        val window = tracks.subList(actualWindowStart, windowEnd).toList()
        // With 1000 tracks and start 600, the window is 538 to 787 and the index becomes 62; with
        // start 990 the window is 750 to 999 and the index is 240.
        return window to (startIndex - actualWindowStart).coerceIn(0, window.lastIndex)
    }

    /**
     * Trims, lowercases with the root locale and strips accents, so `Élan` becomes `elan` and
     * matches a query typed without accents.
     */
    private fun normalizeForSearch(raw: String): String =
        Normalizer.normalize(raw.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
}
