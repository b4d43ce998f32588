/*
 * Exposes music data to the rest of the app from three places: Room-style DAO flows for the local
 * library and play stats, offline vault flows for downloads, and panel state held in StateFlows
 * seeded at construction from JSON cached in SharedPreferences. The panel flows are built in
 * declaration order, and later ones read the values of earlier ones. Snapshot queries run on
 * Dispatchers.IO so callers can call them from any coroutine. Artist profiles are cached in memory
 * under a normalized name key.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.local.AlbumSummaryRow
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TopArtistStatRow
import com.example.data.local.TopGenreStatRow
import com.example.data.local.TrackEntity
import com.example.data.local.UpMusicDao
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.CloudLikesState
import com.example.data.panel.PanelArtistProfile
import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelLiveRadioFacet
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelLiveRadiosPage
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelPlansCatalogResponse
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.UpMusicPanelSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The cloud sync manager is optional; without it, the cloud flows below fall back to fixed
 * defaults that never emit new values.
 */
class MusicRepository(
    context: Context,
    private val dao: UpMusicDao,
    private val panelSource: UpMusicPanelSource,
    private val offlineVaultManager: OfflineVaultManager,
    private val cloudLibrarySyncManager: CloudLibrarySyncManager? = null
) {
    /**
     * The loadCached* calls in the initializers below read these preferences during construction,
     * so this property must stay declared above them.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Keyed by normalizeArtistKey output, not the raw name, so lookups must normalize the same
     * way; the concurrent map tolerates access from several coroutines at once.
     */
    private val artistProfileCache = ConcurrentHashMap<String, PanelArtistProfile>()

    companion object {
        private const val PREFS_NAME = "upmusic_panel_prefs"
        private const val KEY_LAST_PANEL_REVISION = "last_panel_revision"
        private const val KEY_LEGACY_PURGE_DONE = "legacy_non_panel_purged_v1"
        private const val KEY_CACHED_HOME_JSON = "cached_home_feed_json_v1"
        private const val KEY_CACHED_RADIOS_JSON = "cached_radios_json_v1"
        private const val KEY_CACHED_LIVE_RADIOS_JSON = "cached_live_radios_json_v1"
        private const val KEY_CACHED_PLANS_JSON = "cached_plans_json_v2"
    }

    /** Cloud likes and cloud preferences flows; empty defaults when no sync manager is set. */
    val cloudLikesState: StateFlow<CloudLikesState> =
        cloudLibrarySyncManager?.cloudLikes ?: MutableStateFlow(CloudLikesState()).asStateFlow()
    /**
     * Null rather than an empty object when no sync manager is set, so collectors must handle a
     * missing value.
     */
    val cloudPreferencesState: StateFlow<CloudLibraryPreferences?> =
        cloudLibrarySyncManager?.cloudPreferences ?: MutableStateFlow(null).asStateFlow()

    /**
     * Kotlin runs property initializers top to bottom; moving this below the live radio flows
     * would make them read an uninitialized field during construction.
     */
    private val _panelHomeFeed = MutableStateFlow(loadCachedHomeFeed())
    /** Panel home feed, seeded from the local cache. */
    val panelHomeFeed: StateFlow<PanelHomeFeed> = _panelHomeFeed.asStateFlow()

    private val _panelRadios = MutableStateFlow(loadCachedRadios())
    /** Panel stations, seeded from the local cache. */
    val panelRadios: StateFlow<List<PanelRadioItem>> = _panelRadios.asStateFlow()

    private val _panelPlansCatalog = MutableStateFlow(loadCachedPlansCatalog())
    val panelPlansCatalog = _panelPlansCatalog.asStateFlow()

    /**
     * Starts as the cached catalog's plan list, so both flows agree until one of them is
     * reassigned.
     */
    private val _panelPlans = MutableStateFlow(_panelPlansCatalog.value.plans)
    val panelPlans = _panelPlans.asStateFlow()

    /**
     * The cached page is loaded once and feeds the live radio list, total and facet flows, so they
     * all start from the same snapshot.
     */
    private val initialLiveRadiosPage = loadCachedLiveRadiosPage()
    /**
     * An empty cached page falls back to the home feed's list, so the screen is not blank while
     * the home feed cache has items.
     */
    private val _panelLiveRadios = MutableStateFlow(
        initialLiveRadiosPage.liveRadios.takeIf { it.isNotEmpty() } ?: _panelHomeFeed.value.liveRadios
    )
    /** Cached live radios page, falling back to the home feed's live radios when it is empty. */
    val panelLiveRadios: StateFlow<List<PanelLiveRadioItem>> = _panelLiveRadios.asStateFlow()

    /**
     * Takes the largest count so the total never shows fewer than the loaded items; e.g.
     * totalPublished 120, total 100, home count 80 and 30 loaded items give 120.
     */
    private val _panelLiveRadiosTotalCount = MutableStateFlow(
        maxOf(
            initialLiveRadiosPage.totalPublished,
            initialLiveRadiosPage.total,
            _panelHomeFeed.value.liveRadiosTotalCount,
            _panelLiveRadios.value.size
        )
    )
    /** Largest known live radio total across the cached page, the home feed and the loaded list. */
    val panelLiveRadiosTotalCount: StateFlow<Int> = _panelLiveRadiosTotalCount.asStateFlow()

    /** State and genre facets of the cached live radios page. */
    private val _panelLiveRadioStates = MutableStateFlow(initialLiveRadiosPage.states)
    val panelLiveRadioStates: StateFlow<List<PanelLiveRadioFacet>> = _panelLiveRadioStates.asStateFlow()
    private val _panelLiveRadioGenres = MutableStateFlow(initialLiveRadiosPage.genres)
    val panelLiveRadioGenres: StateFlow<List<PanelLiveRadioFacet>> = _panelLiveRadioGenres.asStateFlow()

    val trackCount: Flow<Int> = dao.observeTrackCount()
    val favoriteCount: Flow<Int> = dao.observeFavoriteCount()
    /**
     * The fixed limits here (25 recent, 20 albums, 15 most played, 10 artists, 5 genres) are the
     * only place these list sizes are set.
     */
    val homeRecentTracks: Flow<List<TrackEntity>> = dao.observeRecentTracks(25)
    val homeAlbums: Flow<List<AlbumSummaryRow>> = dao.observeAlbumSummaries(20)
    val playlistSummaries: Flow<List<PlaylistSummaryRow>> = dao.observePlaylistSummaries()
    val recentlyPlayed: Flow<List<TrackEntity>> = dao.observeRecentlyPlayed()
    val mostPlayedTracks: Flow<List<TrackEntity>> = dao.observeMostPlayedTracks(15)
    val totalTrackPlays: Flow<Int> = dao.observeTotalTrackPlays()
    val topArtists: Flow<List<TopArtistStatRow>> = dao.observeTopArtists(10)
    val topGenres: Flow<List<TopGenreStatRow>> = dao.observeTopGenres(5)
    val downloadedTracks: Flow<List<TrackEntity>> = dao.observeDownloadedTracks()
    val downloadedCount: Flow<Int> = dao.observeDownloadedCount()
    /**
     * These vault values are the manager's own flows, not copies, so download progress updates
     * reach collectors directly.
     */
    val downloadedTrackIds: StateFlow<Set<String>> = offlineVaultManager.downloadedTrackIds
    val activeDownloads: StateFlow<Map<String, Float>> = offlineVaultManager.activeDownloads
    val vaultUsedBytes: StateFlow<Long> = offlineVaultManager.usedBytes
    /**
     * Read once at construction as a plain value, so later changes in the manager are not seen
     * here.
     */
    val vaultMaxBytes: Long = offlineVaultManager.maxVaultBytes
    val allTracks: Flow<List<TrackEntity>> = dao.observeAllTracks()
    val favoriteTracks: Flow<List<TrackEntity>> = dao.observeFavoriteTracks()
    val playlistsWithTracks: Flow<List<PlaylistWithTracks>> = dao.observePlaylistsWithTracks()

    fun observeTrackById(trackId: String): Flow<TrackEntity?> = dao.observeTrackById(trackId)

    /** Observe a single playlist by id. */
    fun observePlaylist(playlistId: Long): Flow<PlaylistWithTracks?> = dao.observePlaylistWithTracks(playlistId)

    fun observeOrderedPlaylistTracks(playlistId: Long): Flow<List<TrackEntity>> =
        dao.observeOrderedPlaylistTracks(playlistId)

    fun observeAlbumTracks(albumName: String): Flow<List<TrackEntity>> = dao.observeTracksByAlbum(albumName)

    /**
     * withContext moves the blocking DAO read off the caller's dispatcher; limit caps the row
     * count and defaults to 250.
     */
    suspend fun getPlayableTracksSnapshot(limit: Int = 250): List<TrackEntity> {
        return withContext(Dispatchers.IO) {
            dao.getRecentTracksSnapshot(limit)
        }
    }

    /**
     * The query string goes to the DAO unchanged, so any trimming or escaping is left to the
     * caller or the DAO.
     */
    suspend fun searchTracksSnapshot(query: String, limit: Int = 40): List<TrackEntity> {
        return withContext(Dispatchers.IO) {
            dao.searchTracksSnapshot(query, limit)
        }
    }

    suspend fun getTracksByArtist(artistName: String): List<TrackEntity> {
        return withContext(Dispatchers.IO) {
            dao.getTracksByArtist(artistName)
        }
    }

    /**
     * Reads only the in-memory cache and never fetches. A name whose normalized key is blank
     * returns null without looking up the map.
     */
    fun getCachedArtistProfile(artistName: String): PanelArtistProfile? {
        val key = normalizeArtistKey(artistName)
        if (key.isBlank()) return null
        return artistProfileCache[key]
    }
}
