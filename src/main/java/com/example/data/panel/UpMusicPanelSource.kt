/*
 * Wraps a remote panel API for the music app. Each suspend method switches to the IO dispatcher,
 * calls one endpoint, reads the whole response body as text, closes it, and passes the text to
 * PanelJsonParser. Several methods also return the raw JSON beside the parsed value. A catalog
 * sync starts from a bootstrap manifest and merges the catalog and playlist deltas over it.
 * toTrackEntity then turns a panel track, plus an optional catalog entry, into a local
 * TrackEntity with a cleaned title and labels. The only state held is the injected api.
 */
package com.example.data.panel

import com.example.data.local.TrackEntity
import com.example.data.source.MusicSourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException

class UpMusicPanelSource(
    internal val api: UpMusicPanelApi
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

    suspend fun fetchLiveRadioNowPlaying(radioId: String): PanelLiveRadioNowPlaying? = withContext(Dispatchers.IO) {
        api.getLiveRadioNowPlaying(radioId).use { body ->
            PanelJsonParser.parseLiveRadioNowPlaying(body.string(), fallbackRadioId = radioId)
        }
    }

    /** Faixa tocando agora na emissora ao vivo; null em caso de falha. */
    internal suspend fun fetchLiveRadioNowPlayingResult(
        radioId: String
    ): PanelLiveRadioNowPlaying? {
        if (radioId.isBlank()) return null
        return runCatching {
            // A non-2xx status throws inside the call, which leaves the block with null.
            val body = api.getLiveRadioNowPlaying(radioId).use { it.string() }
            if (body.isBlank()) null else PanelJsonParser.parseLiveRadioNowPlaying(body, fallbackRadioId = radioId)
        }.getOrNull()
    }

    suspend fun fetchRadioStream(
        idOrGenre: String,
        limit: Int = 50,
        excludeRemoteIds: List<String> = emptyList(),
    ): PanelRadioStreamResult = withContext(Dispatchers.IO) {
        com.example.data.panel.fetchRadioStream(api, excludeRemoteIds, idOrGenre, limit)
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
    ): PanelArtistProfile? = withContext(Dispatchers.IO) {
        api.getArtistProfile(
            artistName = artistName,
            artistId = artistId?.trim()?.ifBlank { null },
            generate = generate,
        ).use { body ->
            PanelJsonParser.parseArtistProfileResponse(body.string(), fallbackName = artistName)
        }
    }

    /**
     * Resolves an artist profile by first trying a name query, then falling back to a path lookup
     * by id, or by name when there is no id. Errors from the final lookup are thrown as
     * HttpException instead of being wrapped.
     */
    internal suspend fun fetchArtistProfileResult(
        artistName: String,
        artistId: String?,
        generate: Boolean
    ): PanelArtistProfile? {
        val name = artistName.trim()
        val id = artistId?.trim()?.takeIf { it.isNotBlank() }
        if (name.isBlank() && id == null) return null
        // When generate is true, null is passed instead of true, so only false is ever sent
        // explicitly.
        val generateFlag = if (generate) null else false

        if (name.isNotBlank()) {
            val byQuery = api.getArtistByName(query = name, generate = generateFlag)
            if (byQuery.isSuccessful) {
                val text = byQuery.body()?.use { it.string() }.orEmpty()
                PanelJsonParser.parseArtistProfileResponse(text, fallbackName = name)?.let { return it }
            } else if (byQuery.code() != 404 && id == null) {
                throw HttpException(byQuery)
            }
        }

        val byPath = api.getArtistByIdOrName(
            artistIdOrName = id ?: name,
            generate = generateFlag
        )
        if (!byPath.isSuccessful) throw HttpException(byPath)
        val text = byPath.body()?.use { it.string() }.orEmpty()
        // With a blank name, the id serves as the fallback name.
        return PanelJsonParser.parseArtistProfileResponse(text, fallbackName = name.ifBlank { id ?: "" })
    }

    suspend fun fetchPlansCatalog(
        activationCode: String? = null,
        bearerToken: String? = null,
    ): Pair<String, PanelPlansCatalogResponse> = withContext(Dispatchers.IO) {
        // Só envia o código se tiver exatamente 8 dígitos.
        val codeDigits = activationCode?.filter(Char::isDigit)?.takeIf { it.length == 8 }
        val auth = bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
        val response = api.getPlans(codeDigits, auth)
        if (!response.isSuccessful) throw HttpException(response)
        // A successful response with no body passes an empty string to the parser.
        val raw = response.body()?.use { it.string() }.orEmpty()
        val parsed = PanelJsonParser.parsePlansCatalogResponse(raw)
        raw to parsed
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
        activationCode: String?,
        bearerToken: String? = null,
    ): Result<PanelPaymentOrder> = withContext(Dispatchers.IO) {
        // Errors from the request or the parser come back as a failed Result instead of being
        // thrown.
        createPlanCheckoutResult(activationCode.orEmpty(), bearerToken, planId, paymentMethod)
    }

    internal suspend fun createPlanCheckoutResult(
        activationCode: String,
        bearerToken: String?,
        planId: String,
        paymentMethod: PlanPaymentMethod
    ): Result<PanelPaymentOrder> = runCatching {
        val cleanCode = activationCode.filter { it.isDigit() }
        val requestJson = JSONObject().apply {
            put("planId", planId.trim())
            put("paymentMethod", paymentMethod.wireValue)
            // Only digits are kept, and the code is sent only when exactly eight remain, so
            // "1234-5678" is sent as "12345678" while a seven-digit input is sent as an empty string.
            put("activationCode", if (cleanCode.length == 8) cleanCode else "")
        }.toString()
        val body = requestJson.toRequestBody("application/json; charset=utf-8".toMediaType())
        // A null or blank token gives no Authorization value at all rather than a bare "Bearer ".
        val auth = bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

        // Older backends expose the checkout only under the payment alias route
        var response = api.createPlanCheckout(auth, body)
        if (response.code() == 404 || response.code() == 405) {
            response = api.createPaymentCheckoutAlias(auth, body)
        }

        // The error body is read as well, so the server's own message can be shown. The use call
        // closes whichever body was read.
        val text = (if (response.isSuccessful) response.body() else response.errorBody())
            ?.use { it.string() }
            .orEmpty()
        val order = PanelJsonParser.parsePaymentOrderResponse(text, fallbackPlanId = planId)
        // On a failed status, the parsed server message is preferred and the HTTP code is shown only
        // as a generic fallback.
        if (!response.isSuccessful) {
            throw IllegalStateException(
                order?.message?.takeIf { it.isNotBlank() }
                    ?: "Não foi possível gerar a cobrança no Mercado Pago (HTTP ${response.code()})."
            )
        }
        // A successful status whose body cannot be parsed still fails.
        order ?: throw IllegalStateException("Resposta inválida do servidor ao gerar o checkout.")
    }

    /**
     * Queries a payment order's status and wraps every outcome in a Result, so blank IDs, HTTP
     * failures and unreadable bodies all become failures with a user-facing message.
     */
    suspend fun fetchPaymentOrderStatus(
        orderId: String,
        bearerToken: String? = null,
    ): Result<PanelPaymentOrder> = withContext(Dispatchers.IO) {
        runCatching {
            val oid = orderId.trim()
            require(oid.isNotEmpty()) { "ID do pedido inválido." }
            val auth = bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            val response = api.getPaymentOrderStatus(oid, auth)
            // On failure the error body is read instead, so a server message parsed from it can be
            // shown.
            val raw =
                (if (response.isSuccessful) response.body() else response.errorBody())?.use { it.string() }
                    .orEmpty()
            val order = PanelJsonParser.parsePaymentOrderResponse(raw, oid)
            if (!response.isSuccessful) {
                error(
                    order?.message?.takeIf { it.isNotBlank() }
                        ?: "Não foi possível consultar o pedido (HTTP ${response.code()}).",
                )
            }
            order ?: error("Não foi possível ler o status do pagamento.")
        }
    }

    /**
     * A caller that already holds a bootstrap manifest can pass it in to skip one request; the
     * catalog and playlist deltas are merged over it by PublishedCatalogFetch.
     */
    suspend fun fetchPublishedCatalog(existingBootstrap: PanelBootstrapManifest? = null): PanelSyncPayload = withContext(Dispatchers.IO) {
        PublishedCatalogFetch(existingBootstrap, this@UpMusicPanelSource)()
    }

    /** Baixa e interpreta o manifesto de bootstrap do painel. */
    internal suspend fun fetchBootstrapManifest(): PanelBootstrapManifest? {
        return api.getBootstrap().use { body ->
            PanelJsonParser.parseBootstrap(body.string())
        }
    }

    /**
     * Catálogos publicados; retorna null se a requisição ou a leitura falhar.
     */
    internal suspend fun fetchCatalogs(): Pair<String?, List<PanelCatalogItem>>? =
        runCatching {
            api.getCatalogs().use { body ->
                PanelJsonParser.parseCatalogsResponse(body.string())
            }
        }.getOrNull()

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
            uri = track.streamUrl,
            title = titleValue,
            artist = artistValue,
            album = albumValue,
            durationMs = (track.durationSec * 1000L).coerceAtLeast(0L),
            mimeType = PanelJsonParser.mapFormatToMimeType(track.format, track.streamUrl),
            fileSizeBytes = track.fileSizeBytes,
            sourceFolderUri = PANEL_SOURCE_FOLDER_URI,
            sourceFolderName = albumValue,
            sourceType = MusicSourceType.PANEL_API.storageKey,
            artworkPath = track.coverUrl ?: catalog?.coverUrl,
            playCount = track.playCount.toInt(),
            addedAt = addedAtMs,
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
