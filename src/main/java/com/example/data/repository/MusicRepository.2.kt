/*
 * Sits between callers and three sources: a local DAO, a remote panel source and a private
 * SharedPreferences file. The refresh methods fetch raw JSON together with its parsed form. When
 * the parse is non-empty they store the raw text in prefs and publish the parsed value into
 * in-memory state flows. Artist profiles are kept in memory by normalized name, so repeated
 * lookups skip the network. All I/O runs on Dispatchers.IO through withContext, so callers may use
 * any coroutine context.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.TrackEntity
import com.example.data.local.UpMusicDao
import com.example.data.panel.PanelArtistProfile
import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.PanelTrackItem
import com.example.data.panel.UpMusicPanelSource
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MusicRepository(
    val context: Context,
    private val dao: UpMusicDao,
    private val panelSource: UpMusicPanelSource,
    private val playbackResolver: PlaybackResolver
) {
    /**
     * Holds the one-time purge flag and the last non-empty raw JSON for the home feed and for
     * radios.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("upmusic_prefs", Context.MODE_PRIVATE)

    private val _panelHomeFeed = MutableStateFlow(
        PanelHomeFeed(
            homeSections = emptyList(),
            topTracks = emptyList(),
            radios = emptyList(),
            favoritePlaylists = emptyList()
        )
    )
    private val _panelRadios = MutableStateFlow<List<PanelRadioItem>>(emptyList())
    private val _panelLiveRadios = MutableStateFlow<List<PanelLiveRadioItem>>(emptyList())
    /**
     * Only set by a refresh reporting a positive total, and never below the number of live radio
     * items received with it.
     */
    private val _panelLiveRadiosTotalCount = MutableStateFlow(0)

    /**
     * Keys are trimmed, lowercased names, and one profile may be stored under several keys.
     */
    private val artistProfileCache = ConcurrentHashMap<String, PanelArtistProfile>()

    companion object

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
     * Fetches tracks from local database by their IDs.
     * Returns map of track_id -> TrackEntity.
     */
    suspend fun getTracksByIds(trackIds: List<String>): Map<String, TrackEntity> = withContext(Dispatchers.IO) {
        // IDs absent from the database are simply missing from the map, and duplicate track_id
        // rows keep the last one.
        if (trackIds.isEmpty()) return@withContext emptyMap()
        val local = dao.getTracksByIds(trackIds).associateBy { it.track_id }
        return@withContext local
    }

    fun panelTrackToEntity(track: PanelTrackItem): TrackEntity = panelSource.toTrackEntity(track)

    suspend fun purgeLegacyNonPanelTracksIfNeeded() = withContext(Dispatchers.IO) {
        // The flag is written only after both DAO calls return, so if either throws, the purge
        // runs again on the next call.
        if (prefs.getBoolean("legacy_non_panel_purged_v1", false)) return@withContext
        dao.deleteNonPanelTracks()
        dao.clearLinkedFolders()
        prefs.edit().putBoolean("legacy_non_panel_purged_v1", true).apply()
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
                prefs.edit().putString("cached_home_feed_json_v1", fresh.first).apply()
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
                prefs.edit().putString("cached_radios_json_v1", raw.first).apply()
                _panelRadios.value = raw.second
            }
            raw.second
        }.getOrDefault(_panelRadios.value)
    }

}
