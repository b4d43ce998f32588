/*
 * Wraps a remote panel API for the music app. Each suspend method switches to the IO dispatcher,
 * calls one endpoint, reads the whole response body as text, closes it, and passes the text to
 * PanelJsonParser. Several methods also return the raw JSON beside the parsed value. A catalog
 * sync needs a bootstrap manifest first, because its content key authorizes the track and playlist
 * requests. toTrackEntity then turns a panel track, plus an optional catalog entry, into a local
 * TrackEntity with a cleaned title and labels. The only state held is the injected api.
 */
package com.example.data.panel

import com.example.data.local.TrackEntity
import com.example.data.source.MusicSourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class UpMusicPanelSource(
    private val api: UpMusicPanelApi
) {

    companion object {
        /**
         * Prepended to remote track IDs to form local IDs, so remote ID "42" becomes "panel:42".
         */
        const val PANEL_TRACK_PREFIX = "panel:"
        const val PANEL_PLAYLIST_PREFIX = "panel_pl:"
        /**
         * Every converted track is stored with this folder URI, so all panel tracks share one
         * folder value.
         */
        const val PANEL_SOURCE_FOLDER_URI = "upmusic-panel://catalog"

        fun toLocalTrackId(remoteTrackId: String): String = "$PANEL_TRACK_PREFIX$remoteTrackId"
        fun toRemotePlaylistKey(remotePlaylistId: String): String = "$PANEL_PLAYLIST_PREFIX$remotePlaylistId"
    }

    suspend fun fetchBootstrapOnly(): PanelBootstrapManifest = withContext(Dispatchers.IO) {
        // use closes the body even if parsing throws. Parse errors propagate to the caller.
        api.getBootstrap().use { body -> PanelJsonParser.parseBootstrap(body.string()) }
    }

    suspend fun fetchHomeFeedRaw(): Pair<String, PanelHomeFeed> = withContext(Dispatchers.IO) {
        val raw = api.getHome().use { it.string() }
        raw to PanelJsonParser.parseHomeResponse(raw)
    }

    suspend fun fetchRadiosRaw(): Pair<String, List<PanelRadioItem>> = withContext(Dispatchers.IO) {
        val raw = api.getRadios().use { it.string() }
        // The radios parser returns a pair, and only its second element, the radio list, is kept.
        raw to PanelJsonParser.parseRadiosResponse(raw).second
    }

    suspend fun fetchLiveRadiosPage(
        page: Int = 1,
        limit: Int = 40,
        query: String? = null,
        state: String? = null,
        genre: String? = null,
        featuredOnly: Boolean = false,
        onlyOnline: Boolean = true,
        sort: LiveRadioSortOption = LiveRadioSortOption.FEATURED,
    ): Pair<String, PanelLiveRadiosPage> = withContext(Dispatchers.IO) {
        // Arguments are normalized before the call. A page of 0 becomes 1, a limit of 500 becomes
        // 200, and blank or whitespace filters become null. The two flags are sent as 1 when true
        // and null when false.
        val raw = api.getLiveRadios(
            page = page.coerceAtLeast(1),
            limit = limit.coerceIn(1, 200),
            query = query?.trim()?.ifBlank { null },
            state = state?.trim()?.ifBlank { null },
            genre = genre?.trim()?.ifBlank { null },
            featured = if (featuredOnly) 1 else null,
            onlyOnline = if (onlyOnline) 1 else null,
            sort = sort.apiValue,
        ).use { it.string() }
        raw to PanelJsonParser.parseLiveRadiosPageResponse(raw)
    }

    /**
     * Uses all default arguments: page 1, limit 40, featured sort, online stations only.
     */
    suspend fun fetchLiveRadiosRaw(): Pair<String, PanelLiveRadiosPage> = fetchLiveRadiosPage()

    suspend fun fetchLiveRadioNowPlaying(radioId: String): PanelLiveRadioNowPlaying = withContext(Dispatchers.IO) {
        api.getLiveRadioNowPlaying(radioId).use { body ->
            PanelJsonParser.parseLiveRadioNowPlayingResponse(radioId, body.string())
        }
    }

    suspend fun fetchRadioStream(
        idOrGenre: String,
        limit: Int = 50,
        excludeRemoteIds: List<String> = emptyList(),
    ): PanelRadioStreamResult = withContext(Dispatchers.IO) {
        val raw = api.getRadioStream(
            idOrGenre = idOrGenre,
            limit = limit.coerceIn(1, 200),
            excludeIds = excludeRemoteIds.ifEmpty { null },
        ).use { it.string() }
        PanelJsonParser.parseRadioStreamResponse(raw)
    }

    suspend fun fetchAppUpdate(
        currentVersion: String,
        versionCode: Int?,
    ): PanelAppUpdateInfo? = withContext(Dispatchers.IO) {
        // Returns null, never throws, when the HTTP status is not successful, when the body is
        // missing or blank, or when the request or parsing throws.
        runCatching {
            val response = api.getAppUpdate(
                currentVersion = currentVersion,
                versionCode = versionCode,
            )
            if (!response.isSuccessful) return@runCatching null
            val raw = response.body()?.use { it.string() }.orEmpty()
            if (raw.isBlank()) return@runCatching null
            PanelJsonParser.parseAppUpdateResponse(raw)
        }.getOrNull()
    }

    suspend fun reportTrackPlay(remoteTrackId: String): Any = withContext(Dispatchers.IO) {
        // Any failure is caught by runCatching, so the caller never sees an exception. The body is
        // read fully before being closed.
        runCatching {
            api.recordTrackPlay(remoteTrackId).use { it.bytes() }
        }
    }

    suspend fun fetchArtistProfile(
        artistName: String,
        artistId: String? = null,
        generate: Boolean = true,
    ): PanelArtistProfile = withContext(Dispatchers.IO) {
        api.getArtistProfile(
            artistName = artistName,
            artistId = artistId?.trim()?.ifBlank { null },
            generate = generate,
        ).use { body ->
            PanelJsonParser.parseArtistProfileResponse(body.string(), fallbackName = artistName)
        }
    }

    suspend fun fetchPlansCatalog(
        activationCode: String? = null,
        bearerToken: String? = null,
    ): Pair<String, PanelPlansCatalogResponse> = withContext(Dispatchers.IO) {
        api.getPlansCatalog(activationCode, bearerToken).use { body ->
            val raw = body.string()
            raw to PanelJsonParser.parsePlansCatalogResponse(raw)
        }
    }

    suspend fun fetchPlans(
        activationCode: String? = null,
        bearerToken: String? = null,
    ): Pair<String, List<PanelPlanItem>> = withContext(Dispatchers.IO) {
        // Reuses the catalog call and keeps only its plan list alongside the raw JSON.
        fetchPlansCatalog(activationCode, bearerToken).let { it.first to it.second.plans }
    }

    suspend fun createPlanCheckout(
        planId: String,
        paymentMethod: PlanPaymentMethod,
        activationCode: String,
        bearerToken: String? = null,
    ): Result<PanelPaymentOrder> = withContext(Dispatchers.IO) {
        // Errors from the request or the parser come back as a failed Result instead of being
        // thrown.
        runCatching {
            api.createPlanCheckout(
                body = PanelCheckoutRequest(
                    planId = planId,
                    paymentMethod = paymentMethod.apiValue,
                    activationCode = activationCode,
                ),
                activationCode = activationCode,
                bearerToken = bearerToken,
            ).use { body ->
                PanelJsonParser.parsePaymentOrderResponse(body.string())
            }
        }
    }

    suspend fun fetchPaymentOrderStatus(
        orderId: String,
        bearerToken: String? = null,
    ): Result<PanelPaymentOrder> = withContext(Dispatchers.IO) {
        // Like checkout, failures are wrapped in the Result rather than thrown.
        runCatching {
            api.getPaymentOrderStatus(orderId, bearerToken).use { body ->
                PanelJsonParser.parsePaymentOrderResponse(body.string())
            }
        }
    }

    suspend fun fetchPublishedCatalog(existingBootstrap: PanelBootstrapManifest? = null): PanelSyncPayload = withContext(Dispatchers.IO) {
        coroutineScope {
            // A caller that already holds a bootstrap manifest can pass it in to skip one request.
            val bootstrap = existingBootstrap ?: PanelJsonParser.parseBootstrap(api.getBootstrap().use { it.string() })
            val contentKeyRaw = bootstrap.contentKey
            // Adds the Bearer prefix only when it is missing. "abc" becomes "Bearer abc", while
            // "bearer abc" is kept as given.
            val contentKeyHeader = if (contentKeyRaw.startsWith("Bearer ", ignoreCase = true)) contentKeyRaw else "Bearer $contentKeyRaw"

            // Tracks and playlists load concurrently inside coroutineScope. If either request
            // fails, the other is cancelled and the exception propagates.
            val tracksDeferred = async {
                api.getAllPublishedTracks(contentKeyHeader).use { body ->
                    PanelJsonParser.parseAllTracksResponse(body.string())
                }
            }
            val playlistsDeferred = async {
                api.getPublicPlaylists(contentKeyHeader).use { body ->
                    PanelJsonParser.parseAllPlaylistsResponse(body.string())
                }
            }

            // The tracks parser returns both the tracks and the catalogs, which are split into
            // separate payload fields below.
            val tracksAndCatalogs = tracksDeferred.await()
            val playlists = playlistsDeferred.await()

            PanelSyncPayload(
                bootstrap = bootstrap,
                tracks = tracksAndCatalogs.first,
                playlists = playlists,
                catalogs = tracksAndCatalogs.second,
            )
        }
    }

    fun toTrackEntity(
        track: PanelTrackItem,
        catalog: PanelCatalogItem? = null,
        addedAtMs: Long = System.currentTimeMillis(),
    ): TrackEntity {
        // Album falls back from the track album to the catalog name, then to a fixed default name.
        val albumRaw = track.album
            .ifBlank { catalog?.name ?: "Up Music" }
        val albumValue = cleanPanelLabel(albumRaw)
        // Artist falls back to the catalog artist, then to the uncleaned album name
        val artistValue = track.artist
            .ifBlank { catalog?.artist?.takeIf { it.isNotBlank() } ?: albumRaw }
            .let { raw -> cleanPanelLabel(raw) }
        val titleValue = cleanPanelTitle(track.title)

        // The local ID is the prefixed remote ID, and the stream URL is stored as the file path.
        return TrackEntity(
            id = toLocalTrackId(track.id),
            filePath = track.streamUrl,
            title = titleValue,
            artist = artistValue,
            album = albumValue,
            durationMs = (track.durationSec * 1000L).coerceAtLeast(0L),
            mimeType = PanelJsonParser.mapFormatToMimeType(track.format, track.streamUrl),
            sizeBytes = track.fileSizeBytes,
            folderUri = PANEL_SOURCE_FOLDER_URI,
            folderName = albumValue,
            playbackSourceCode = MusicSourceType.PANEL_API.storageKey,
            artworkUri = track.coverUrl ?: catalog?.coverUrl,
            playCount = track.playCount.toInt(),
            addedToLibraryAtMs = addedAtMs,
            catalogId = track.catalogId,
            genre = track.genre ?: catalog?.genre,
        )
    }

    private fun cleanPanelTitle(raw: String): String {
        // Steps run in order: underscores become spaces, then a trailing audio extension, a
        // leading track number, bracketed and bare format/bitrate tags, and dangling separators
        // are removed, and finally whitespace is collapsed. For example, "01 - My_Song (MP3
        // 320kbps).mp3" becomes "My Song".
        val normalized = raw
            .replace('_', ' ')
            .replace(Regex("\\.(mp3|flac|wav|m4a|ogg|opus|aac)$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^\\d{1,3}\\s*[-._]\\s*"), "")
            .replace(Regex("\\s*[(\\[]\\s*(OPUS|MP3|FLAC|M4A|AAC|WAV|OGG)[\\s_-]*\\d{2,4}[kK]?(bps)?[^)\\]]*[)\\]]?", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s*\\b(OPUS|MP3|FLAC|M4A|AAC|WAV|OGG)[\\s_-]*\\d{2,4}[kK]?(bps)?\\b.*$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s*\\b\\d{2,3}\\s*kbps\\b", RegexOption.IGNORE_CASE), "")
            .replace(Regex("[(\\[\\-–•]+\\s*$"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        // If cleaning removes everything, as with a title like "MP3 320", the raw title is
        // returned with only underscores turned into spaces.
        return normalized.ifBlank { raw.replace('_', ' ').trim() }
    }

    private fun cleanPanelLabel(raw: String): String {
        // Turns underscores into spaces and collapses whitespace runs, so "Best__Of" becomes "Best
        // Of". An all-blank input falls back to the trimmed raw value.
        return raw
            .replace('_', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { raw.trim() }
    }
}
