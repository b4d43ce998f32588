/*
 * Wraps a remote panel source with a SharedPreferences cache that stores raw response JSON and
 * parses it back on demand. On construction, each StateFlow is seeded from that cache, with an
 * empty default whenever the key is missing or unparsable. Network calls switch to Dispatchers.IO.
 * Only the unfiltered first live-radio page rewrites the cache and the radio list, while other
 * queries refresh just the non-empty metadata. Stream tracks become TrackEntity rows whose id
 * prefix later decides whether a play is reported back to the panel.
 */
package com.example.data.repository

import android.content.SharedPreferences
import com.example.data.local.TrackEntity
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelJsonParser
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelLiveRadioNowPlaying
import com.example.data.panel.PanelLiveRadiosPage
import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelPlansCatalogResponse
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.UpMusicPanelSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class MusicRepository(
    internal val panelSource: UpMusicPanelSource,
    private val prefs: SharedPreferences
) {
    /**
     * Seeded from the cached home JSON at construction, so it holds an empty PanelHomeFeed until a
     * valid cache exists.
     */
    private val _panelHomeFeed = MutableStateFlow(loadCachedHomeFeed())

    private val _panelLiveRadios = MutableStateFlow<List<PanelLiveRadioItem>>(
        loadCachedLiveRadiosPage().liveRadios
    )
    /**
     * Each of these initializers calls loadCachedLiveRadiosPage separately, so the cached JSON is
     * parsed once per field.
     */
    private val _panelLiveRadiosTotalCount = MutableStateFlow(loadCachedLiveRadiosPage().totalPublished)
    private val _panelLiveRadioStates = MutableStateFlow(loadCachedLiveRadiosPage().states)
    private val _panelLiveRadioGenres = MutableStateFlow(loadCachedLiveRadiosPage().genres)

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
        prefs.edit().putString(KEY_LIVE_RADIOS_JSON, responseJson).apply()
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

    suspend fun fetchRadioStreamTracks(
        idOrGenre: String,
        limit: Int = 50,
        excludeLocalTrackIds: List<String> = emptyList()
    ): List<TrackEntity> = withContext(Dispatchers.IO) {
        val payload = panelSource.loadRadioStream(idOrGenre, limit)
        val parsed = PanelJsonParser.parseMusicStreamResponse(payload)
        // Stream-specific tracks take the "panel_stream:" id prefix, so their exclusion check
        // compares against that prefixed form.
        val existing = parsed.radioTracks.map { flatRadioTrack ->
            TrackEntity(
                id = "panel_stream:${flatRadioTrack.id}",
                title = flatRadioTrack.title,
                artist = flatRadioTrack.artist,
                year = flatRadioTrack.year.ifBlank { "-" },
                fileUrl = flatRadioTrack.fileUrl ?: flatRadioTrack.streamUrl.orEmpty(),
                streamUrl = flatRadioTrack.streamUrl,
                hlsUrl = flatRadioTrack.hlsUrl,
                quality = flatRadioTrack.quality,
                coverImage = flatRadioTrack.coverImage,
                genre = idOrGenre.removePrefix("genre:").ifBlank { "genero" },
                audioKey = flatRadioTrack.id
            )
        }.filter { flatRadioTrack ->
            flatRadioTrack.id !in excludeLocalTrackIds
        }
        // The general track list is used only when no stream track survives the exclusion step. In
        // this path ads are dropped and the result is capped at limit.
        existing.ifEmpty {
            parsed.allTracks
                .filterNot { track -> track.isAd || "panel:${track.id}" in excludeLocalTrackIds }
                .take(limit)
                .map { track ->
                    TrackEntity(
                        id = "panel:${track.id}",
                        title = track.title,
                        artist = track.artist,
                        year = track.year,
                        fileUrl = track.fileUrl ?: track.streamUrl.orEmpty(),
                        streamUrl = track.streamUrl,
                        hlsUrl = track.hlsUrl,
                        quality = track.quality ?: "HLS",
                        coverImage = track.coverImage,
                        genre = track.genre,
                        audioKey = track.id,
                        downloadUrl = track.downloadUrl,
                        durationMs = track.durationMs
                    )
                }
        }
    }

    suspend fun reportPanelTrackPlay(localTrackId: String) {
        // Only fallback tracks carry "panel:", so "panel_stream:" ids and local ids return without
        // a call; for example "panel:abc" reports "abc".
        if (!localTrackId.startsWith("panel:")) return
        panelSource.reportTrackPlay(localTrackId.removePrefix("panel:"))
    }

    private fun loadCachedHomeFeed(): PanelHomeFeed {
        // A missing key and a parse failure both yield an empty PanelHomeFeed, so construction
        // never throws from a bad cache.
        val json = prefs.getString(KEY_HOME_JSON, null) ?: return PanelHomeFeed()
        return runCatching { PanelJsonParser.parseHomeResponse(json) }.getOrDefault(PanelHomeFeed())
    }

    private fun loadCachedRadios(): List<PanelRadioItem> {
        val json = prefs.getString(KEY_RADIOS_JSON, null)
        if (json != null) {
            val cached = runCatching { PanelJsonParser.parseRadiosResponse(json).second }.getOrDefault(emptyList())
            if (cached.isNotEmpty()) return cached
        }
        return _panelHomeFeed.value.radios
    }

    private fun loadCachedLiveRadiosPage(): PanelLiveRadiosPage {
        // A missing key or malformed JSON yields an empty PanelLiveRadiosPage, leaving the flows
        // at empty lists and zero counts.
        val json = prefs.getString(KEY_LIVE_RADIOS_JSON, null) ?: return PanelLiveRadiosPage()
        return runCatching { PanelJsonParser.parseLiveRadiosPageResponse(json) }.getOrDefault(PanelLiveRadiosPage())
    }

    private fun loadCachedPlansCatalog(): PanelPlansCatalogResponse {
        val json = prefs.getString(KEY_PLANS_JSON, null) ?: return PanelPlansCatalogResponse()
        return runCatching { PanelJsonParser.parsePlansCatalogResponse(json) }.getOrDefault(PanelPlansCatalogResponse())
    }

    /**
     * Preference keys under which raw response JSON is stored; readers parse these strings rather
     * than keeping parsed objects.
     */
    companion object {
        private const val KEY_HOME_JSON = "cached_home_feed_json_v1"
        private const val KEY_RADIOS_JSON = "cached_radios_json_v1"
        private const val KEY_LIVE_RADIOS_JSON = "cached_live_radios_json_v1"
        private const val KEY_PLANS_JSON = "cached_plans_json_v2"
    }
}
