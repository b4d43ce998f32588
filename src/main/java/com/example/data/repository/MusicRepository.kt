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
import com.example.data.local.PlaylistEntity
import com.example.data.local.PlaylistSummaryRow
import com.example.data.local.PlaylistTrackCrossRef
import com.example.data.local.PlaylistWithTracks
import com.example.data.local.TopArtistStatRow
import com.example.data.local.TopGenreStatRow
import com.example.data.local.TrackEntity
import com.example.data.local.UpMusicDao
import com.example.data.offline.DownloadTrackOutcome
import com.example.data.offline.OfflineVaultManager
import com.example.data.offline.VaultStoredEntry
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.CloudLibrarySnapshot
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.CloudLikeTargetType
import com.example.data.panel.CloudLikesState
import com.example.data.panel.CloudPlaybackResumeState
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelArtistProfile
import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelJsonParser
import com.example.data.panel.PanelLiveRadioFacet
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelLiveRadioNowPlaying
import com.example.data.panel.PanelLiveRadiosPage
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelPlansCatalogResponse
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.PanelRadioStreamResult
import com.example.data.panel.PanelSyncSummary
import com.example.data.panel.PanelTrackItem
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.PlansRoutingScenario
import com.example.data.panel.UpMusicPanelSource
import com.example.data.source.MusicSourceType
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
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
    internal val dao: UpMusicDao,
    internal val panelSource: UpMusicPanelSource,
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

    /**
     * Preference keys under which raw response JSON is stored; readers parse these strings rather
     * than keeping parsed objects.
     */
    companion object {
        private const val PREFS_NAME = "upmusic_prefs"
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
     * Consulta única (sem Flow); consultas em branco devolvem lista vazia.
     */
    suspend fun searchTracksSnapshot(query: String, limit: Int = 40): List<TrackEntity> {
        // The dao receives the query without surrounding spaces.
        val t = query.trim()
        if (t.isBlank()) return emptyList()
        return dao.searchTracksSnapshot(t, limit)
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

    /*
     * Sits between callers and three sources: a local DAO, a remote panel source and a private
     * SharedPreferences file. The refresh methods fetch raw JSON together with its parsed form. When
     * the parse is non-empty they store the raw text in prefs and publish the parsed value into
     * in-memory state flows. Artist profiles are kept in memory by normalized name, so repeated
     * lookups skip the network. All I/O runs on Dispatchers.IO through withContext, so callers may use
     * any coroutine context.
     */

    suspend fun fetchArtistProfileOnDemand(
        artistName: String,
        artistId: String? = null,
        generate: Boolean = true,
        forceRefresh: Boolean = false
    ): PanelArtistProfile? = withContext(Dispatchers.IO) {
        // Uses the artist ID as the cache key when the name is blank; with both blank the key is
        // empty and the cache is not read or written under it.
        val nameForCache = artistName.ifBlank { artistId ?: "" }
        val normalizedName = normalizeArtistKey(nameForCache)
        // forceRefresh only skips the read; a fresh profile still overwrites the cached entries.
        val cached = if (!forceRefresh && normalizedName.isNotBlank()) artistProfileCache[normalizedName] else null
        if (cached != null) return@withContext cached

        val profile = panelSource.fetchArtistProfile(artistName, artistId, generate)
        if (profile != null) {
            if (normalizedName.isNotBlank()) {
                artistProfileCache[normalizedName] = profile
            }
            // Also cache under the artist's canonical name so later lookups by that name hit.
            val canonicalName = normalizeArtistKey(profile.artist.name)
            if (canonicalName.isNotBlank()) {
                artistProfileCache[canonicalName] = profile
            }
        }
        profile
    }

    /**
     * Both "  Daft Punk " and "DAFT PUNK" become "daft punk"; Locale.ROOT keeps the result
     * independent of the device language.
     */
    private fun normalizeArtistKey(value: String): String = value.trim().lowercase(Locale.ROOT)

    /**
     * Busca as faixas em lotes de 450 IDs distintos.
     * Devolve só as faixas encontradas, indexadas pelo ID.
     */
    suspend fun getTracksByIds(trackIds: List<String>): Map<String, TrackEntity> {
        if (trackIds.isEmpty()) return emptyMap()
        val allLi = LinkedHashMap<String, TrackEntity>(trackIds.size)
        // Distinct IDs avoid repeated lookups, so 1000 distinct IDs become three queries of 450, 450
        // and 100.
        for (chunk in trackIds.distinct().chunked(450)) {
            for (t in dao.getTracksByIds(chunk)) {
                allLi[t.id] = t
            }
        }
        return allLi
    }

    fun panelTrackToEntity(track: PanelTrackItem): TrackEntity = panelSource.toTrackEntity(track)

    suspend fun purgeLegacyNonPanelTracksIfNeeded() = withContext(Dispatchers.IO) {
        // The flag is written only after both DAO calls return, so if either throws, the purge
        // runs again on the next call.
        if (prefs.getBoolean(KEY_LEGACY_PURGE_DONE, false)) return@withContext
        dao.deleteNonPanelTracks()
        dao.clearLinkedFolders()
        prefs.edit().putBoolean(KEY_LEGACY_PURGE_DONE, true).apply()
    }

    suspend fun refreshHomeFeed(): PanelHomeFeed? = withContext(Dispatchers.IO) {
        // Any exception from fetching or parsing yields null and leaves the stored JSON and flows
        // unchanged.
        runCatching {
            val fresh = panelSource.fetchHomeFeedRaw()
            val parsed = fresh.second
            // favoritePlaylists alone does not count, and an all-empty parse is still returned but
            // never replaces cached state.
            if (parsed.homeSections.isNotEmpty() || parsed.topTracks.isNotEmpty() || parsed.radios.isNotEmpty() || parsed.liveRadios.isNotEmpty()) {
                prefs.edit().putString(KEY_CACHED_HOME_JSON, fresh.first).apply()
                _panelHomeFeed.value = parsed
                // Home-feed radios only seed an empty radio flow, so a list published by
                // refreshRadios is not overwritten.
                if (parsed.radios.isNotEmpty() && _panelRadios.value.isEmpty()) {
                    _panelRadios.value = parsed.radios
                }
                if (parsed.liveRadios.isNotEmpty()) {
                    _panelLiveRadios.value = parsed.liveRadios
                }
                if (parsed.liveRadiosTotalCount > 0) {
                    // A reported total of 3 with 5 items received publishes 5.
                    _panelLiveRadiosTotalCount.value = maxOf(parsed.liveRadiosTotalCount, parsed.liveRadios.size)
                }
            }
            parsed
        }.getOrNull()
    }

    suspend fun refreshRadios(): List<PanelRadioItem> = withContext(Dispatchers.IO) {
        // On failure the last published radio list is returned; an empty fetch is returned as
        // empty without clearing the flow.
        runCatching {
            val raw = panelSource.fetchRadiosRaw()
            if (raw.second.isNotEmpty()) {
                prefs.edit().putString(KEY_CACHED_RADIOS_JSON, raw.first).apply()
                _panelRadios.value = raw.second
            }
            raw.second
        }.getOrDefault(_panelRadios.value)
    }

    /*
     * Wraps a panel source with state flows holding the last known plans, plans catalog and live
     * radios. Each refresh runs on the IO dispatcher, and any failure turns into the value already
     * held. Catalog refreshes store the raw response in preferences and pick the plan list from the
     * catalog's scenario. Plan refreshes reuse that path, and checkout goes straight to the source.
     */

    // On failure the currently held list is returned.
    suspend fun refreshLiveRadios(): List<PanelLiveRadioItem> = withContext(Dispatchers.IO) {
        runCatching {
            val (raw, page) = panelSource.fetchLiveRadiosRaw()
            cacheDefaultLiveRadiosPage(raw, page)
            page.liveRadios
        }.getOrDefault(_panelLiveRadios.value)
    }

    /**
     * Persiste cache e atualiza listas do repositório; em caso de falha devolve o catálogo atual.
     */
    suspend fun refreshPlansCatalog(activationCode: String? = null, bearerToken: String? = null): PanelPlansCatalogResponse =
        withContext(Dispatchers.IO) {
            runCatching {
                // A throw here skips every update below, and the held catalog is returned instead.
                val (raw, catalog) = panelSource.fetchPlansCatalog(activationCode, bearerToken)
                prefs.edit().putString(KEY_CACHED_PLANS_JSON, raw).apply()
                _panelPlansCatalog.value = catalog
                // Branches are checked in order: non-empty plans always win, an empty non-PIX
                // catalog clears the list, and an empty PIX catalog asks the manifest only when no
                // plans are held.
                when {
                    catalog.plans.isNotEmpty() -> _panelPlans.value = catalog.plans
                    catalog.getScenario() != PlansRoutingScenario.MERCADO_PAGO_PIX -> _panelPlans.value = emptyList()
                    _panelPlans.value.isEmpty() -> {
                        // PIX scenario without plans: fall back to the plans from the bootstrap manifest.
                        val manifestOnly = runCatching { panelSource.fetchBootstrapOnly() }.getOrNull()
                        // A failed, null or empty manifest leaves both flows as set above, so the
                        // catalog comes back without plans.
                        if (!manifestOnly?.plans.isNullOrEmpty()) {
                            _panelPlans.value = manifestOnly!!.plans
                            _panelPlansCatalog.value = catalog.copy(plans = manifestOnly.plans)
                        }
                    }
                }
                // Read back from the flow so callers get the manifest-patched copy.
                _panelPlansCatalog.value
            }.getOrDefault(_panelPlansCatalog.value)
        }

    suspend fun refreshPlans(activationCode: String? = null, bearerToken: String? = null): List<PanelPlanItem> =
        withContext(Dispatchers.IO) {
            // Failures already come back as the held catalog's plans.
            refreshPlansCatalog(activationCode, bearerToken).plans
        }

    suspend fun createPlanCheckout(
        planId: String,
        paymentMethod: PlanPaymentMethod,
        activationCode: String?,
        bearerToken: String? = null,
    ): Result<PanelPaymentOrder> =
        withContext(Dispatchers.IO) {
            // Nothing is cached here; errors come back through the returned Result or as a thrown
            // exception.
            panelSource.createPlanCheckout(planId, paymentMethod, activationCode, bearerToken)
        }

    /*
     * Wraps a remote panel source with a SharedPreferences cache that stores raw response JSON and
     * parses it back on demand. On construction, each StateFlow is seeded from that cache, with an
     * empty default whenever the key is missing or unparsable. Network calls switch to Dispatchers.IO.
     * Only the unfiltered first live-radio page rewrites the cache and the radio list, while other
     * queries refresh just the non-empty metadata. Stream tracks become TrackEntity rows whose id
     * prefix later decides whether a play is reported back to the panel.
     */

    /**
     * Failures come back inside the Result from the source rather than being thrown here.
     */
    suspend fun fetchPaymentOrderStatus(orderId: String, bearerToken: String? = null): Result<PanelPaymentOrder> =
        withContext(Dispatchers.IO) {
            panelSource.fetchPaymentOrderStatus(orderId, bearerToken)
        }

    suspend fun fetchLiveRadiosPage(
        page: Int = 1,
        limit: Int = 40,
        query: String? = null,
        state: String? = null,
        genre: String? = null,
        featuredOnly: Boolean = false,
        onlyOnline: Boolean = true,
        sort: LiveRadioSortOption = LiveRadioSortOption.FEATURED
    ): PanelLiveRadiosPage = withContext(Dispatchers.IO) {
        // The source returns a pair: first is the raw response JSON, second is its parsed page;
        // both are needed because only the raw form is persisted.
        val response = panelSource.fetchLiveRadiosPage(
            page = page,
            limit = limit,
            query = query,
            state = state,
            genre = genre,
            featuredOnly = featuredOnly,
            onlyOnline = onlyOnline,
            sort = sort
        )
        // Only the unfiltered first page is persisted as the default cache.
        if (
            page == 1 &&
            query.isNullOrBlank() &&
            state.isNullOrBlank() &&
            genre.isNullOrBlank() &&
            !featuredOnly &&
            onlyOnline &&
            sort == LiveRadioSortOption.FEATURED
        ) {
            // The default page replaces the radio list and all metadata, and its raw JSON becomes
            // what the next launch starts from.
            cacheDefaultLiveRadiosPage(response.first, response.second)
        } else {
            // Filtered or later pages never touch the radio list; they only overwrite metadata
            // that is non-empty or positive, so an empty filter result keeps the previous states,
            // genres and count.
            if (response.second.states.isNotEmpty()) _panelLiveRadioStates.value = response.second.states
            if (response.second.genres.isNotEmpty()) _panelLiveRadioGenres.value = response.second.genres
            if (response.second.totalPublished > 0) _panelLiveRadiosTotalCount.value = response.second.totalPublished
        }
        // The caller always gets the parsed page, whether or not it was cached.
        response.second
    }

    /**
     * This call has no withContext, so it runs on the caller's dispatcher and passes through the
     * source's nullable result.
     */
    suspend fun fetchLiveRadioNowPlaying(radioId: String): PanelLiveRadioNowPlaying? =
        panelSource.fetchLiveRadioNowPlaying(radioId)

    private fun cacheDefaultLiveRadiosPage(responseJson: String, normalized: PanelLiveRadiosPage) {
        // The raw JSON is written even when the parsed list is empty, but the flows below keep
        // their old values in that case.
        prefs.edit().putString(KEY_CACHED_LIVE_RADIOS_JSON, responseJson).apply()
        if (normalized.liveRadios.isNotEmpty()) {
            _panelLiveRadios.value = normalized.liveRadios
        }
        // Takes the largest available count; for example totalPublished 0, total 120 and 40 items
        // gives 120.
        val total = maxOf(normalized.totalPublished, normalized.total, normalized.liveRadios.size)
        if (total > 0) {
            _panelLiveRadiosTotalCount.value = total
        }
        if (normalized.states.isNotEmpty()) {
            _panelLiveRadioStates.value = normalized.states
        }
        if (normalized.genres.isNotEmpty()) {
            _panelLiveRadioGenres.value = normalized.genres
        }
    }

    /**
     * Busca a lista de faixas de uma rádio com duas tentativas:
     * 1) com as exclusões (até 120 IDs) + `limit`;
     * 2) se vier **0** faixas e havia exclusões, repete **sem** exclusões.
     */
    suspend fun fetchRadioStreamTracks(
        idOrGenre: String,
        limit: Int = 50,
        excludeLocalTrackIds: List<String> = emptyList()
    ): List<TrackEntity> {
        // Strips the "panel:" prefix and spaces, then drops blank and repeated IDs before keeping the
        // last 120, so 150 distinct IDs lose their first 30.
        val excludeTracks = excludeLocalTrackIds
            .map { it.removePrefix("panel:").trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .takeLast(120)
        fun map(stream: PanelRadioStreamResult) = stream.tracks.map { panelSource.toTrackEntity(it) }
        var tracks = panelSource.fetchRadioStream(
            idOrGenre,
            limit,
            excludeTracks
        )
        var tracksEnt = map(tracks)
        // The retry runs only when exclusions were sent, so an empty result from a request without
        // exclusions is returned as is.
        if (tracksEnt.isEmpty() && excludeTracks.isNotEmpty()) {
            tracks = panelSource.fetchRadioStream(
                idOrGenre,
                limit,
                emptyList()
            )
            tracksEnt = map(tracks)
        }
        return tracksEnt
    }

    suspend fun reportPanelTrackPlay(localTrackId: String) {
        // Only panel tracks carry "panel:", so local ids return without a call; for example
        // "panel:abc" reports "abc".
        if (!localTrackId.startsWith("panel:")) return
        panelSource.reportTrackPlay(localTrackId.removePrefix("panel:"))
    }

    private fun loadCachedHomeFeed(): PanelHomeFeed {
        // A missing key and a parse failure both yield an empty PanelHomeFeed, so construction
        // never throws from a bad cache.
        val json = prefs.getString(KEY_CACHED_HOME_JSON, null) ?: return PanelHomeFeed()
        return runCatching { PanelJsonParser.parseHomeResponse(json) }.getOrDefault(PanelHomeFeed())
    }

    private fun loadCachedRadios(): List<PanelRadioItem> {
        val json = prefs.getString(KEY_CACHED_RADIOS_JSON, null)
        if (json != null) {
            val cached = runCatching { PanelJsonParser.parseRadiosResponse(json).second }.getOrDefault(emptyList())
            if (cached.isNotEmpty()) return cached
        }
        return _panelHomeFeed.value.radios
    }

    private fun loadCachedLiveRadiosPage(): PanelLiveRadiosPage {
        // A missing key or malformed JSON yields an empty PanelLiveRadiosPage, leaving the flows
        // at empty lists and zero counts.
        val json = prefs.getString(KEY_CACHED_LIVE_RADIOS_JSON, null) ?: return PanelLiveRadiosPage()
        return runCatching { PanelJsonParser.parseLiveRadiosPageResponse(json) }.getOrDefault(PanelLiveRadiosPage())
    }

    private fun loadCachedPlansCatalog(): PanelPlansCatalogResponse {
        val json = prefs.getString(KEY_CACHED_PLANS_JSON, null) ?: return PanelPlansCatalogResponse()
        return runCatching { PanelJsonParser.parsePlansCatalogResponse(json) }.getOrDefault(PanelPlansCatalogResponse())
    }

    /*
     * Keeps the local music library in step with the remote panel. Each sync reads a lightweight
     * bootstrap manifest, pushes home-feed, plan and radio data into in-memory state flows, and merges
     * app-update details. It then decides whether a full catalog download is needed. A full sync
     * writes tracks through the DAO, deletes unpublished tracks and their downloads, and mirrors panel
     * playlists. It also saves the revision in shared preferences so a later call with the same
     * revision can skip the heavy work.
     */

    // Fetches the bootstrap manifest, updates the cached home feed and radio state,
    // then refreshes tracks and playlists in the local database.
    suspend fun syncPanelCatalog(forceRefresh: Boolean): PanelSyncSummary = withContext(Dispatchers.IO) {
        // Runs on every call, before the manifest is fetched, whether or not a full sync follows.
        purgeLegacyNonPanelTracksIfNeeded()
        val syncedAt = System.currentTimeMillis()
        val manifest = panelSource.fetchBootstrapOnly()
        // An empty plan list keeps the previously published plans instead of clearing them.
        if (manifest.plans.isNotEmpty()) {
            _panelPlans.value = manifest.plans
        }
        // The home feed is rebuilt only when at least one content list is non-empty. A manifest
        // with no content leaves the last feed in place.
        if (manifest.homeSections.isNotEmpty() || manifest.topTracks.isNotEmpty() || manifest.radios.isNotEmpty() || manifest.liveRadios.isNotEmpty()) {
            _panelHomeFeed.value = PanelHomeFeed(
                revision = manifest.revision,
                homeSections = manifest.homeSections,
                topTracks = manifest.topTracks,
                featuredPlaylists = manifest.playlists.filter { it.isFeatured },
                featuredCatalogs = manifest.catalogs.filter { it.isFeatured },
                radios = manifest.radios,
                liveRadios = manifest.liveRadios,
                liveRadiosTotalCount = manifest.liveRadiosTotalCount
            )
            // Radios are seeded only while the state is still empty, so later manifests never
            // replace a radio list already published.
            if (manifest.radios.isNotEmpty() && _panelRadios.value.isEmpty()) {
                _panelRadios.value = manifest.radios
            }
            if (manifest.liveRadios.isNotEmpty()) {
                _panelLiveRadios.value = manifest.liveRadios
            }
            if (manifest.liveRadiosTotalCount > 0) {
                // For example, a reported total of 5 with 12 live radios delivered stores 12.
                _panelLiveRadiosTotalCount.value = max(manifest.liveRadiosTotalCount, manifest.liveRadios.size)
            }
        }
        // Update details from the check take precedence field by field, and each falls back to the
        // manifest value when the check returns null or lacks the field.
        val appUpdate = coroutineScope { loadUpdateInfo(manifest, this@MusicRepository) }
        val effectiveMinVersion = appUpdate?.minVersion ?: manifest.minVersion
        val effectiveCurrentVersion = appUpdate?.currentVersion ?: manifest.currentVersion
        // A forced update holds if either the manifest or the update check demands it.
        val effectiveForceUpdate = manifest.forceUpdate || appUpdate?.forceUpdate == true
        val effectiveUpdateAvailable = appUpdate?.updateAvailable == true
        val effectiveUpdateUrl = appUpdate?.updateUrl ?: manifest.updateUrl
        val effectiveUpdateMessage = appUpdate?.updateMessage
            ?: appUpdate?.changelog
            ?: manifest.updateMessage

        val lastRevision = prefs.getString(KEY_LAST_PANEL_REVISION, null)
        val cachedPanelTracks = dao.countTracksBySourceType(MusicSourceType.PANEL_API.storageKey)
        // A blank or "0" revision never counts as unchanged. For example, a stored "42", a
        // manifest "42", 300 cached panel tracks and no force refresh skip the full sync, while
        // revision "0" always forces it.
        val revisionUnchanged = manifest.revision.isNotBlank() &&
            manifest.revision != "0" &&
            manifest.revision == lastRevision
        val shouldRunFullSync = forceRefresh || cachedPanelTracks <= 0 || !revisionUnchanged

        if (!shouldRunFullSync) {
            // On the fast path, trackCount reports the tracks already cached rather than a
            // fresh import count.
            return@withContext PanelSyncSummary(
                revision = manifest.revision,
                minVersion = effectiveMinVersion,
                currentVersion = effectiveCurrentVersion,
                forceUpdate = effectiveForceUpdate,
                updateUrl = effectiveUpdateUrl,
                updateMessage = effectiveUpdateMessage,
                maintenanceMode = manifest.maintenanceMode,
                maintenanceMessage = manifest.maintenanceMessage,
                streamingPriority = manifest.streamingPriority,
                trackCount = cachedPanelTracks,
                catalogCount = manifest.catalogs.size,
                playlistCount = manifest.playlists.size,
                syncedAt = syncedAt,
                updateAvailable = effectiveUpdateAvailable
            )
        }

        val fullData = panelSource.fetchPublishedCatalog(manifest)
        if (fullData.tracks.isNotEmpty()) {
            dao.upsertPreservingUserState(fullData.tracks)

            // Re-apply the user's cloud-synced favorite state over the panel sync.
            cloudLibrarySyncManager?.reapplyCloudFavoritesToLocalDb()
        }

        // Delete panel tracks removed from the published catalog + free their local blobs.
        val importedIdSet = fullData.tracks.mapTo(HashSet<String>(fullData.tracks.size)) { it.id }
        val localPanelTrackIds = dao.getAllPanelTrackIds()
        // Every local panel track absent from this catalog is removed. If the catalog returns no
        // tracks, all local panel tracks are deleted.
        val removedIds = localPanelTrackIds.filterNot(importedIdSet::contains)
        removedIds.forEach { removedId ->
            offlineVaultManager.removeDownloadedTrack(removedId)
        }
        // Deletes run in batches of 450 ids, so 1000 removals become calls of 450, 450 and 100.
        removedIds.chunked(450).forEach { batch ->
            dao.deleteTracksByIds(batch)
        }

        val panelPlaylistIds = HashSet<String>()
        fullData.playlists.forEach { panelPlaylist ->
            val playlistKey = UpMusicPanelSource.toRemotePlaylistKey(panelPlaylist.id)
            panelPlaylistIds += playlistKey
            // Playlists are matched on their remote key, so a re-sync updates the same local row
            // and keeps its local id.
            val existing = dao.getPlaylistByRemoteId(playlistKey)
            val playlistId = if (existing == null) {
                // The id returned by the insert is used directly as the target for the track list
                // below.
                dao.insertPlaylist(
                    PlaylistEntity(
                        name = panelPlaylist.name,
                        description = panelPlaylist.description,
                        createdAt = syncedAt,
                        remoteId = playlistKey,
                        coverUrl = panelPlaylist.coverUrl,
                        isFeatured = panelPlaylist.isFeatured
                    )
                )
            } else {
                dao.updatePlaylistMetadata(
                    playlistId = existing.id,
                    name = panelPlaylist.name,
                    description = panelPlaylist.description,
                    coverUrl = panelPlaylist.coverUrl,
                    isFeatured = panelPlaylist.isFeatured
                )
                existing.id
            }
            // Track ids are converted to local ids and limited to tracks imported in this run, so
            // a playlist never references a missing track.
            val mappedTrackIds = panelPlaylist.trackIds
                .map { UpMusicPanelSource.toLocalTrackId(it) }
                .filter { it in importedIdSet }
            dao.replacePlaylistTracks(playlistId, mappedTrackIds)
        }
        // Only playlists with the panel key prefix that this catalog did not list are deleted.
        // Other remote playlists are left alone.
        dao.getAllRemotePlaylists()
            .filter { it.remoteId?.startsWith("panel_pl:") == true && it.remoteId !in panelPlaylistIds }
            .forEach { dao.deletePlaylist(it.id) }

        // The revision is saved only after the full sync has finished, so a failure before this
        // point makes the next call retry the full sync.
        if (fullData.manifest.revision.isNotBlank() && fullData.manifest.revision != "0") {
            prefs.edit().putString(KEY_LAST_PANEL_REVISION, fullData.manifest.revision).apply()
        }

        // Revision, maintenance and streaming fields come from the full catalog's manifest, while
        // update fields reuse the values merged earlier.
        return@withContext PanelSyncSummary(
            revision = fullData.manifest.revision,
            minVersion = effectiveMinVersion,
            currentVersion = effectiveCurrentVersion,
            forceUpdate = effectiveForceUpdate,
            updateUrl = effectiveUpdateUrl,
            updateMessage = effectiveUpdateMessage,
            maintenanceMode = fullData.manifest.maintenanceMode,
            maintenanceMessage = fullData.manifest.maintenanceMessage,
            streamingPriority = fullData.manifest.streamingPriority,
            trackCount = fullData.tracks.size,
            catalogCount = fullData.catalogs.size,
            playlistCount = fullData.playlists.size,
            syncedAt = syncedAt,
            updateAvailable = effectiveUpdateAvailable
        )
    }

    /*
     * Coordinates the local track database with the offline vault and an optional cloud library sync
     * manager. Offline work runs on Dispatchers.IO and always touches the vault before the database.
     * Downloads write the vault file first and record it only on success. Removals clear the vault
     * first, then reset the database columns. Reconciliation reads the database rows, asks the vault
     * which ids are stale, and clears their records. Cloud calls become no-ops or return null when no
     * sync manager is supplied.
     */

    /*
     * Passing no cloudLibrarySyncManager turns off every cloud method while keeping the offline
     * methods working.
     */

    suspend fun reconcileOfflineVault() {
        withContext(Dispatchers.IO) {
            val storedEntries = dao.getDownloadedTrackRows().map { row ->
                VaultStoredEntry(
                    row.id,
                    row.localVaultFile,
                    row.downloadedBytes,
                    row.downloadedBytes,
                    row.downloadedAt
                )
            }
            // Only ids the vault reports as stale get their records cleared, so an empty result
            // makes no database writes.
            val staleIds = offlineVaultManager.reconcileStoredEntries(storedEntries)
            // Clear the stale download records in batches of 450 ids.
            for (idBatch in staleIds.chunked(450)) {
                dao.clearDownloadRecordsForIds(idBatch)
            }
        }
    }

    suspend fun downloadTrackForOffline(track: TrackEntity): DownloadTrackOutcome =
        withContext(Dispatchers.IO) {
            // The track row is inserted only when missing, so setTrackDownloaded below has a row
            // to update and existing rows are not upserted again.
            if (dao.getTrackById(track.id) == null) {
                dao.upsertPreservingUserState(listOf(track))
            }
            val outcome = offlineVaultManager.downloadAndEncryptTrack(
                track.id,
                track.uri,
                track.fileSizeBytes
            )
            // Failure or cancel outcomes leave the database untouched and are returned to the
            // caller as they are.
            if (outcome is DownloadTrackOutcome.Success) {
                dao.setTrackDownloaded(
                    track.id,
                    outcome.entry.fileName,
                    outcome.entry.encryptedFileBytes,
                    outcome.entry.downloadedAtEpochMs
                )
            }
            outcome
        }

    /**
     * This is not a suspend function, so the cancel request runs on the caller's thread.
     */
    fun cancelTrackDownload(trackId: String) {
        offlineVaultManager.cancelDownload(trackId)
    }

    suspend fun removeOfflineDownload(trackId: String): Long = withContext(Dispatchers.IO) {
        val removedBytes = offlineVaultManager.removeDownloadedTrack(trackId)
        // The download columns are reset even when the vault reports zero removed bytes.
        dao.setTrackDownloaded(trackId, null, 0L, null)
        removedBytes
    }

    suspend fun clearAllOfflineDownloads(): Long = withContext(Dispatchers.IO) {
        // The byte count returned is the one from the vault, and the database records are cleared
        // after the vault call returns.
        offlineVaultManager.clearAllDownloads().also {
            dao.clearAllDownloadRecords()
        }
    }

    suspend fun ensureTrackPresent(track: TrackEntity) {
        withContext(Dispatchers.IO) {
            if (dao.getTrackById(track.id) == null) {
                dao.upsertPreservingUserState(listOf(track))
            }
        }
    }

    fun setCloudSyncCallbacks(
        onPreferences: (CloudLibraryPreferences) -> Unit,
        onPlaybackResume: (CloudPlaybackResumeState) -> Unit
    ) {
        cloudLibrarySyncManager?.setSyncCallbacks(onPreferences, onPlaybackResume)
    }

    /**
     * Returns null when no sync manager is configured.
     */
    fun cloudDeviceId(): String? = cloudLibrarySyncManager?.currentDeviceId()

    /**
     * Returns null without syncing when no sync manager is configured.
     */
    suspend fun syncCloudLibrary(
        forceFull: Boolean = false,
        currentPreferences: CloudLibraryPreferences? = null
    ): CloudLibrarySnapshot? =
        cloudLibrarySyncManager?.syncLibrary(forceFull, currentPreferences)

    /*
     * Wraps the local DAO and an optional cloud sync manager. Each mutation writes locally first and
     * then mirrors to the cloud when a manager is present, and cloud steps are skipped silently when
     * it is null. The exception is the playlist update, which hands everything to the sync manager
     * when one exists.
     */

    // Playlist and like operations: toggling favourites and cloud likes, recording plays,
    // and creating, renaming, deleting and adding tracks to playlists, with optional cloud sync.
    suspend fun toggleFavorite(trackId: String, currentFavorite: Boolean) {
        // The caller supplies the current state, so the stored value is its negation, sent to the
        // cloud as a TRACK like.
        val newFav = !currentFavorite
        dao.setFavorite(trackId, newFav)
        cloudLibrarySyncManager?.toggleLike(CloudLikeTargetType.TRACK, trackId, newFav)
    }

    suspend fun toggleCloudLike(type: CloudLikeTargetType, rawTargetId: String) {
        // A missing manager or a null likes value counts as not liked, so the toggle sends true;
        // with no manager nothing happens at all.
        val currentLiked = cloudLibrarySyncManager?.cloudLikes
            ?.value
            ?.isLiked(type, rawTargetId) == true
        cloudLibrarySyncManager?.toggleLike(type, rawTargetId, !currentLiked)
    }

    suspend fun recordPlay(trackId: String) {
        dao.recordPlay(trackId, System.currentTimeMillis())
    }

    suspend fun createPlaylist(name: String, description: String = ""): Long {
        val cleanName = name.trim()
        val cleanDescription = description.trim()
        // Throws IllegalArgumentException for names that trim to empty, such as "  ", before
        // anything is inserted.
        require(cleanName.isNotEmpty())
        val localId = dao.insertPlaylist(PlaylistEntity(name = cleanName, description = cleanDescription))
        // The id returned by the local insert is passed so the cloud playlist can be tied to the
        // local row.
        cloudLibrarySyncManager?.createPersonalPlaylist(localId, cleanName, cleanDescription)
        return localId
    }

    suspend fun renameOrUpdatePlaylist(
        playlistId: Long,
        name: String,
        description: String = "",
        orderedLocalTrackIds: List<String>? = null
    ) {
        // An unknown playlist id returns without any local or cloud change.
        val playlist = dao.getPlaylistById(playlistId) ?: return
        // With cloud sync available, the whole update is handed to the sync manager.
        if (cloudLibrarySyncManager != null) {
            // Name and description go to the sync manager untrimmed, and no local DAO write
            // happens on this path.
            cloudLibrarySyncManager.updatePersonalPlaylist(
                localPlaylistId = playlistId,
                remotePlaylistId = playlist.remoteId,
                name = name,
                description = description,
                orderedLocalTrackIds = orderedLocalTrackIds
            )
            return
        }

        val cleanName = name.trim()
        val cleanDescription = description.trim()
        dao.updatePlaylistTitleDescription(playlistId, cleanName, cleanDescription)
        // Null leaves the track list untouched; a list replaces it in that order.
        if (orderedLocalTrackIds != null) {
            dao.replacePlaylistTracks(playlistId, orderedLocalTrackIds)
        }
    }

    suspend fun deletePlaylist(playlistId: Long) {
        // Read before deletion so its remoteId is still available; a missing playlist sends null
        // to the sync manager.
        val playlist = dao.getPlaylistById(playlistId)
        dao.deletePlaylist(playlistId)
        cloudLibrarySyncManager?.deletePersonalPlaylist(playlist?.remoteId)
    }

    suspend fun addTrackToPlaylist(playlistId: Long, trackId: String) {
        dao.addTrackToPlaylist(PlaylistTrackCrossRef(playlistId, trackId))
        val playlist = dao.getPlaylistById(playlistId)
        cloudLibrarySyncManager?.addTrackToPersonalPlaylist(
            localPlaylistId = playlistId,
            remotePlaylistId = playlist?.remoteId,
            localTrackId = trackId
        )
    }

    /*
     * Pairs the local DAO with an optional cloud sync manager; when the manager is null, every cloud
     * call below is silently skipped, so callers need no null checks.
     */

    suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: String) {
        // Local removal runs first, so the local change stays in place even if the cloud call
        // afterward throws.
        dao.removeTrackFromPlaylist(playlistId, trackId)
        // The playlist is looked up even when cloud sync is not available.
        val playlist = dao.getPlaylistById(playlistId)
        // remoteId is null when no playlist row exists or it has none; it is passed on unchanged
        // next to the local id.
        cloudLibrarySyncManager?.removeTrackFromPersonalPlaylist(
            playlistId,
            playlist?.remoteId,
            trackId
        )
    }

    suspend fun pushCloudPreferences(
        preferences: CloudLibraryPreferences
    ) {
        cloudLibrarySyncManager?.pushPreferences(preferences)
    }

    suspend fun pushCloudPlaybackResume(
        mediaType: String,
        trackId: String? = null,
        radioId: String? = null,
        liveRadioId: String? = null,
        positionSec: Long = 0L,
        queueTrackIds: List<String> = emptyList(),
        force: Boolean = false
    ) {
        // All arguments, defaults included (position 0, empty queue, force false), are forwarded
        // unchanged.
        cloudLibrarySyncManager?.pushPlaybackResume(
            mediaType,
            trackId,
            radioId,
            liveRadioId,
            positionSec,
            queueTrackIds,
            force
        )
    }

    suspend fun recordCloudHistory(
        mediaType: String,
        rawTargetId: String,
        title: String? = null,
        subtitle: String? = null
    ) {
        cloudLibrarySyncManager?.recordHistory(
            mediaType,
            rawTargetId,
            title,
            subtitle
        )
    }

    /**
     * Only cloud state is cleared here; local DAO data is left untouched.
     */
    suspend fun clearCloudLibraryOnLogout() {
        cloudLibrarySyncManager?.clearOnLogout()
    }
}
