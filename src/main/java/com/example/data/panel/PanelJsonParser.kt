/*
 * Converts the panel server's JSON replies into the app's model objects: the startup manifest,
 * home feed, catalog and track lists, live-radio pages, artist profiles, plan catalogs, payment
 * orders, update info and the synced user library. Each public parse method trims the text and
 * sends a bare array straight to a list parser. Otherwise it unwraps an optional data envelope and
 * then reads fields. Every field is found by trying a list of alternative keys in order, through
 * private JSONObject extensions that treat blank strings and the literal text null as absent and
 * return 0, false or null as defaults. Every remote URL passes through sanitizeRemoteUrl, and list
 * parsers drop entries that lack an id, a name or a usable stream URL instead of failing.
 */
package com.example.data.panel

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state: every member is a constant or depends only on its arguments, except the
 * order id that parsePaymentOrderResponse builds from the system clock.
 */
object PanelJsonParser {
    /**
     * Prepended to relative paths by sanitizeRemoteUrl and used for the default live-radio listen
     * path, so changing it changes every resolved relative URL. sanitizeRemoteUrl rechecks the
     * scheme after prepending, so an origin that is not https would make every relative URL
     * resolve to null.
     */
    const val PANEL_ORIGIN = "https://panel.example"
    /**
     * Built at compile time from PANEL_ORIGIN by string templating, which const val allows because
     * both parts are constants.
     */
    const val DEFAULT_APK_DOWNLOAD_URL = "$PANEL_ORIGIN/api/apk/v1/download"

    /**
     * Reads the startup manifest. The JSONObject constructor throws JSONException for text that is
     * not a JSON object, and this method does not catch it, so callers must handle malformed
     * replies. For the version fields, root-level keys are consulted before the nested app,
     * version or apk object.
     */
    fun parseBootstrap(rawJson: String): PanelBootstrapManifest {
        // A root that has a data object and none of the content keys is replaced by that object,
        // so wrapped and unwrapped replies reach the same key lookups.
        val json = unwrapObject(JSONObject(rawJson))
        val maintenanceObj = json.optJSONObject("maintenance")
        // When a maintenance object exists, its flag decides on its own. optBooleanFlexible
        // returns false, not null, when none of its keys match, so the root keys are read only
        // when maintenance is missing or is not an object, for example a plain true stored under
        // maintenance.
        val maintenanceMode = maintenanceObj?.optBooleanFlexible(
            "enabled",
            "active",
            "isActive",
        ) ?: json.optBooleanFlexible(
            "maintenanceMode",
            "maintenance_mode",
            "maintenance",
            "isMaintenance",
        )

        // Unlike the flag above, the message falls back to root keys even when the maintenance
        // object exists, because optNonBlankString yields null when nothing matches.
        val maintenanceMessage = maintenanceObj?.optNonBlankString(
            "message",
            "reason",
            "description",
        ) ?: json.optNonBlankString("maintenanceMessage", "maintenance_message")
        // Uses the first of app, version or apk that holds an object; later ones are ignored even
        // if they carry the wanted keys.
        val versionObj = json.optJSONObject("app") ?: json.optJSONObject("version") ?: json.optJSONObject("apk")
        // Root keys win over the nested object, which is read with its own key list that also
        // includes minimum.
        val minVersion = json.optNonBlankString(
            "minVersion",
            "min_version",
            "minAppVersion",
        ) ?: versionObj?.optNonBlankString("minVersion", "min_version", "minimum")
        // Same order as minVersion: a latest version at the root outranks any version in the
        // nested object.
        val currentVersion = json.optNonBlankString(
            "currentVersion",
            "current_version",
            "latestVersion",
            "latest_version",
        ) ?: versionObj?.optNonBlankString("currentVersion", "current_version", "latest", "latestVersion")
        // The update is forced if either level says so; a false at the root cannot cancel a true
        // in the nested object.
        val forceUpdate = json.optBooleanFlexible("forceUpdate", "force_update") ||
            (versionObj?.optBooleanFlexible("forceUpdate", "force_update") == true)
        // The root text is chosen first and the nested text is used only when the root has none.
        // Anything that is not https or one of the recognized relative paths ends as null.
        val updateUrl = sanitizeRemoteUrl(
            json.optNonBlankString("updateUrl", "update_url", "downloadUrl", "apkUrl")
                ?: versionObj?.optNonBlankString("updateUrl", "update_url", "downloadUrl", "apkUrl"),
        )
        // Tries the root update message first, then the nested object's updateMessage,
        // update_message or its generic message.
        val updateMessage = json.optNonBlankString("updateMessage", "update_message") ?: versionObj?.optNonBlankString(
            "updateMessage",
            "update_message",
            "message",
        )
        // Five root spellings are tried before the priority or mode field of a nested streaming
        // object. The value is passed on as raw text and is not checked against known modes.
        val streamingPriority = json.optNonBlankString(
            "streamingPriority",
            "streaming_priority",
            "streamPriority",
            "stream_priority",
            "priority",
        ) ?: json.optJSONObject("streaming")?.optNonBlankString("priority", "mode")

        // Items under the featured keys are marked featured, and plain catalogs overlay them by id
        // through mergeCatalogLists. Example: if id a appears in both lists, it keeps its first
        // position, takes the plain entry's fields, stays featured, and keeps the featured entry's
        // cover when the plain one has none.
        val featuredCatalogs = mergeCatalogLists(
            primary = parseCatalogArray(
                array = json.optArrayFlexible("featuredCatalogs", "featured_catalogs"),
                defaultFeatured = true,
            ),
            secondary = parseCatalogArray(
                array = json.optArrayFlexible("catalogs", "albums"),
                defaultFeatured = false,
            ),
        )

        // Same merge for playlists. It also keeps the featured entry's tracks and track ids when
        // the plain entry has none.
        val featuredPlaylists = mergePlaylistLists(
            primary = parsePlaylistArray(
                array = json.optArrayFlexible("featuredPlaylists", "featured_playlists"),
                defaultFeatured = true,
            ),
            secondary = parsePlaylistArray(
                array = json.optArrayFlexible("playlists"),
                defaultFeatured = false,
            ),
        )

        // Only the first matching array is used. Items without an id or an acceptable stream URL
        // are dropped by parseSingleTrack.
        val tracks = parseTrackArray(
            json.optArrayFlexible(
                "tracks",
                "publishedTracks",
                "published_tracks",
                "songs",
                "items",
            ),
        )

        // Sections that end up with no valid items are left out, so the result can be shorter than
        // the source array.
        val homeSections = parseHomeSections(
            json.optArrayFlexible(
                "homeSections",
                "home_sections",
                "sections",
                "shelves",
            ),
        )
        // Parsed with the same rules as tracks, and no ranking is applied beyond the array order.
        val topTracks = parseTrackArray(
            json.optArrayFlexible(
                "topTracks",
                "top_tracks",
                "mostPlayed",
                "most_played",
                "ranking",
            ),
        )

        // Radios lacking every id-like key, genre included, are skipped.
        val radios = parseRadioArray(
            json.optArrayFlexible(
                "radios",
                "radioStations",
                "radio_stations",
                "stations",
            ),
        )

        // Live radios missing an id or a name are skipped. Every kept one gets a stream URL,
        // falling back to the panel listen path.
        val liveRadios = parseLiveRadioArray(json.optArrayFlexible("liveRadios", "live_radios"))
        // Precedence for the total: a positive counts.liveRadios, then a positive root
        // liveRadiosTotal or totalLiveRadios, then the list length. Example: counts {liveRadios:
        // 0}, liveRadiosTotal 120 and 20 parsed items give 120; with neither key present the
        // answer is 20.
        val liveRadiosTotal = json.optJSONObject("counts")?.optIntFlexible("liveRadios", "live_radios")?.takeIf { it > 0 }
            ?: json.optIntFlexible("liveRadiosTotal", "totalLiveRadios").takeIf { it > 0 }
            ?: liveRadios.size

        // Inactive, hidden or incomplete plans are removed, and the rest come back sorted by
        // sortOrder and then by price.
        val plans = parsePlanArray(
            json.optArrayFlexible("plans", "activePlans", "active_plans", "subscriptionPlans"),
        )

        // The revision defaults to the text 0 when absent. The version key counts only when it
        // holds a string or a number, since optFlexibleId passes over objects.
        return PanelBootstrapManifest(
            revision = json.optFlexibleId("revision", "manifestRevision", "catalogRevision", "version") ?: "0",
            minVersion = minVersion,
            currentVersion = currentVersion,
            forceUpdate = forceUpdate,
            updateUrl = updateUrl,
            updateMessage = updateMessage,
            maintenanceMode = maintenanceMode,
            maintenanceMessage = maintenanceMessage,
            streamingPriority = streamingPriority,
            catalogs = featuredCatalogs,
            playlists = featuredPlaylists,
            tracks = tracks,
            homeSections = homeSections,
            topTracks = topTracks,
            radios = radios,
            liveRadios = liveRadios,
            liveRadiosTotalCount = liveRadiosTotal,
            plans = plans,
        )
    }

    /**
     * Home refresh. Unlike parseBootstrap, it does not merge featured and plain lists: the first
     * present array is used and every playlist and catalog is flagged featured. The revision stays
     * null when missing, and malformed JSON throws from the JSONObject constructor.
     */
    fun parseHomeResponse(rawJson: String): PanelHomeFeed {
        val root = unwrapObject(JSONObject(rawJson))
        val revision = root.optFlexibleId("revision", "manifestRevision", "catalogRevision")
        val homeSections = parseHomeSections(
            root.optArrayFlexible("homeSections", "home_sections", "sections", "shelves"),
        )
        val topTracks = parseTrackArray(
            root.optArrayFlexible("topTracks", "top_tracks", "mostPlayed", "most_played", "ranking"),
        )
        // Falls back to the plain playlists key, yet defaultFeatured true still marks every entry
        // featured.
        val featuredPlaylists = parsePlaylistArray(
            root.optArrayFlexible("featuredPlaylists", "featured_playlists", "playlists"),
            defaultFeatured = true,
        )
        val featuredCatalogs = parseCatalogArray(
            root.optArrayFlexible("featuredCatalogs", "featured_catalogs", "catalogs", "albums"),
            defaultFeatured = true,
        )
        val radios = parseRadioArray(
            root.optArrayFlexible("radios", "radioStations", "radio_stations", "stations"),
        )
        val liveRadios = parseLiveRadioArray(root.optArrayFlexible("liveRadios", "live_radios"))
        // Same total precedence as in parseBootstrap: counts object, then the root total keys,
        // then the list size.
        val liveRadiosTotal = root.optJSONObject("counts")?.optIntFlexible("liveRadios", "live_radios")?.takeIf { it > 0 }
            ?: root.optIntFlexible("liveRadiosTotal", "totalLiveRadios").takeIf { it > 0 }
            ?: liveRadios.size
        return PanelHomeFeed(
            revision = revision,
            homeSections = homeSections,
            topTracks = topTracks,
            featuredPlaylists = featuredPlaylists,
            featuredCatalogs = featuredCatalogs,
            radios = radios,
            liveRadios = liveRadios,
            liveRadiosTotalCount = liveRadiosTotal,
        )
    }

    /**
     * Returns the revision and the radios. A top-level array carries no revision, so the first
     * value is null in that case.
     */
    fun parseRadiosResponse(rawJson: String): Pair<String?, List<PanelRadioItem>> {
        val trimmed = rawJson.trim()
        // Leading whitespace has been trimmed, so a bracket as the first character is enough to
        // detect a bare array.
        if (trimmed.startsWith("[")) {
            return null to parseRadioArray(JSONArray(trimmed))
        }
        val root = unwrapObject(JSONObject(trimmed))
        // The final data key matters when unwrapObject kept the root because data is an array
        // rather than an object: optJSONObject then returned null, and the array is found here.
        return root.optFlexibleId("revision", "manifestRevision", "catalogRevision") to parseRadioArray(
            root.optArrayFlexible("radios", "radioStations", "radio_stations", "stations", "items", "data"),
        )
    }

    /**
     * Thin wrapper that drops the pagination figures and facets and keeps only the revision and
     * the items.
     */
    fun parseLiveRadiosResponse(rawJson: String): Pair<String?, List<PanelLiveRadioItem>> {
        val page = parseLiveRadiosPageResponse(rawJson)
        return page.revision to page.liveRadios
    }

    /**
     * Builds one page of live radios with its pagination figures. Any count the reply omits is
     * derived from the items it did include. Malformed non-blank JSON throws.
     */
    fun parseLiveRadiosPageResponse(rawJson: String): PanelLiveRadiosPage {
        val trimmed = rawJson.trim()
        // Blank input returns a page built from the model's defaults instead of throwing.
        if (trimmed.isBlank()) {
            return PanelLiveRadiosPage()
        }
        // A bare array is treated as the only page: count, total and totalPublished equal its
        // size, and limit is at least 1, so an empty array gives limit 1 and totalPages 1.
        if (trimmed.startsWith("[")) {
            val liveRadios = parseLiveRadioArray(JSONArray(trimmed))
            return PanelLiveRadiosPage(
                page = 1,
                limit = liveRadios.size.coerceAtLeast(1),
                count = liveRadios.size,
                total = liveRadios.size,
                totalPublished = liveRadios.size,
                totalPages = 1,
                hasMore = false,
                liveRadios = liveRadios,
            )
        }

        val root = unwrapObject(JSONObject(trimmed))
        val revision = root.optFlexibleId("revision", "manifestRevision", "catalogRevision")
        val liveRadios = parseLiveRadioArray(
            root.optArrayFlexible("liveRadios", "live_radios", "radios", "stations", "items", "data"),
        )
        // A zero, negative or missing page becomes 1.
        val page = root.optIntFlexible("page").takeIf { it > 0 } ?: 1
        // A missing or non-positive limit defaults to 40 items per page.
        val limit = root.optIntFlexible("limit").takeIf { it > 0 } ?: 40
        // count and total fall back to the number of parsed items only when the reply gives no
        // positive figure.
        val count = root.optIntFlexible("count").takeIf { it > 0 } ?: liveRadios.size
        val total = root.optIntFlexible("total").takeIf { it > 0 } ?: liveRadios.size
        // totalPublished falls back to total, which may itself be the item count.
        val totalPublished = root.optIntFlexible("totalPublished", "total_published").takeIf { it > 0 } ?: total
        // When not given, the page count is the ceiling of total divided by limit. Example: total
        // 95 and limit 40 give (95 + 39) / 40 = 3; total 0 gives 1.
        val totalPages = root.optIntFlexible("totalPages", "total_pages").takeIf { it > 0 }
            ?: if (total > 0 && limit > 0) (total + limit - 1) / limit else 1
        // Without an explicit flag, more pages exist while the current page is below the total.
        val hasMore = if (root.has("hasMore") || root.has("has_more")) {
            // A present flag whose value is not a boolean, a number, or one of the strings true,
            // false, 1 or 0 reads as false.
            root.optBooleanFlexible("hasMore", "has_more")
        } else {
            // Example: page 2 with totalPages 3 gives true; page 3 gives false.
            page < totalPages
        }
        // States prefer a code key, then state, uf, name or label; genres prefer name. A facet
        // repeating an earlier name in another letter case is dropped.
        val states = parseLiveRadioFacetArray(root.optArrayFlexible("states"), "code", "state", "uf", "name", "label")
        val genres = parseLiveRadioFacetArray(root.optArrayFlexible("genres"), "name", "genre", "label", "code")

        return PanelLiveRadiosPage(
            revision = revision,
            page = page,
            limit = limit,
            count = count,
            total = total,
            totalPublished = totalPublished,
            totalPages = totalPages,
            hasMore = hasMore,
            states = states,
            genres = genres,
            liveRadios = liveRadios,
        )
    }

    /**
     * Returns the now-playing metadata for a live radio. It returns null for blank input or when
     * the reply gives nothing to show; malformed non-blank JSON throws.
     */
    fun parseLiveRadioNowPlaying(
        rawJson: String,
        fallbackRadioId: String = "",
    ): PanelLiveRadioNowPlaying? {
        val trimmed = rawJson.trim()
        if (trimmed.isBlank()) return null

        val root = unwrapObject(JSONObject(trimmed))
        // Missing text fields become empty strings. The radio id falls back to fallbackRadioId,
        // which keeps the result tied to the station the caller asked about.
        val nowPlaying = PanelLiveRadioNowPlaying(
            radioId = root.optFlexibleId("radioId", "radio_id", "id") ?: fallbackRadioId,
            radioName = root.optNonBlankString("radioName", "radio_name", "stationName", "name").orEmpty(),
            rawTitle = root.optNonBlankString("rawTitle", "raw_title", "streamTitle", "stream_title").orEmpty(),
            artist = root.optNonBlankString("artist", "artistName", "artist_name").orEmpty(),
            title = root.optNonBlankString("title", "songTitle", "song_title", "track").orEmpty(),
            coverUrl = sanitizeRemoteUrl(
                root.optNonBlankString(
                    "coverUrl",
                    "cover_url",
                    "artworkUrl",
                    "artwork_url",
                    "imageUrl",
                    "image_url",
                ),
            ),
            updatedAt = root.optNonBlankString("updatedAt", "updated_at"),
        )
        // The result is discarded when the model's displayLine is blank and no cover URL survived
        // sanitizing, so a returned entry always has either text or an image.
        if (nowPlaying.displayLine.isBlank() && nowPlaying.coverUrl == null) {
            return null
        }
        return nowPlaying
    }

    /**
     * Parses the start-of-stream reply for a radio: the station itself when present, plus the
     * tracks to queue first. Malformed JSON throws.
     */
    fun parseRadioStreamResponse(rawJson: String): PanelRadioStreamResult {
        val trimmed = rawJson.trim()
        // A bare array is read as the queue only, with no station data.
        if (trimmed.startsWith("[")) {
            return PanelRadioStreamResult(
                radio = null,
                tracks = parseTrackArray(JSONArray(trimmed)),
            )
        }

        val root = unwrapObject(JSONObject(trimmed))
        // The station may sit under radio or station. parseSingleRadio returns null when it lacks
        // every id key.
        val radioObj = root.optJSONObject("radio") ?: root.optJSONObject("station")
        val parsedRadio = radioObj?.let { parseSingleRadio(it) }
        // An absent or empty top-level queue falls back to the station's own initial tracks, and
        // to an empty list when there is no station.
        val queue = parseTrackArray(
            root.optArrayFlexible(
                "tracks",
                "queue",
                "initialQueue",
                "initial_queue",
                "songs",
                "items",
                "data",
            ),
        ).ifEmpty { parsedRadio?.initialTracks.orEmpty() }

        return PanelRadioStreamResult(
            radio = parsedRadio,
            tracks = queue,
        )
    }

    /**
     * The list endpoints below share one shape: a bare array gives a null revision; otherwise the
     * root is unwrapped and the first matching array is parsed. Catalogs are not forced featured
     * here, but an item's own featured flag still applies.
     */
    fun parseCatalogsResponse(rawJson: String): Pair<String?, List<PanelCatalogItem>> {
        val trimmed = rawJson.trim()
        if (trimmed.startsWith("[")) {
            return null to parseCatalogArray(JSONArray(trimmed), defaultFeatured = false)
        }
        val root = unwrapObject(JSONObject(trimmed))
        return root.optFlexibleId("revision", "manifestRevision", "catalogRevision") to parseCatalogArray(
            root.optArrayFlexible("catalogs", "albums", "items", "data"),
            defaultFeatured = false,
        )
    }

    /**
     * Same shape as parseCatalogsResponse. Tracks without a usable stream URL are dropped.
     */
    fun parseTracksResponse(rawJson: String): Pair<String?, List<PanelTrackItem>> {
        val trimmed = rawJson.trim()
        if (trimmed.startsWith("[")) {
            return null to parseTrackArray(JSONArray(trimmed))
        }
        val root = unwrapObject(JSONObject(trimmed))
        return root.optFlexibleId("revision", "manifestRevision", "catalogRevision") to parseTrackArray(
            root.optArrayFlexible("tracks", "songs", "items", "data"),
        )
    }

    /**
     * Same shape. A playlist is featured only when the item itself sets a featured flag.
     */
    fun parsePlaylistsResponse(rawJson: String): Pair<String?, List<PanelPlaylistItem>> {
        val trimmed = rawJson.trim()
        if (trimmed.startsWith("[")) {
            return null to parsePlaylistArray(JSONArray(trimmed), defaultFeatured = false)
        }
        val root = unwrapObject(JSONObject(trimmed))
        return root.optFlexibleId("revision", "manifestRevision", "catalogRevision") to parsePlaylistArray(
            root.optArrayFlexible("playlists", "items", "data"),
            defaultFeatured = false,
        )
    }

    /**
     * Builds an artist page from a reply that either nests the artist under artist or places its
     * fields at the root. Returns null for blank input, for a root in neither form, or when no
     * name can be found even with fallbackName.
     */
    fun parseArtistProfileResponse(
        rawJson: String,
        fallbackName: String = "",
    ): PanelArtistProfile? {
        val trimmed = rawJson.trim()
        if (trimmed.isBlank()) {
            return null
        }

        val root = unwrapObject(JSONObject(trimmed))
        // The root counts as the artist only if it has name, synopsis or tracksCount. Otherwise
        // the method returns null right here, before any list is parsed.
        val artistObj = root.optJSONObject("artist")
            ?: root.takeIf {
                it.has("name") || it.has("synopsis") || it.has("tracksCount")
            } ?: return null

        // Catalogs and tracks are read from the root, not from the artist object, in both layouts.
        val catalogs = parseCatalogArray(
            root.optArrayFlexible("catalogs", "albums"),
            defaultFeatured = false,
        )
        val tracks = parseTrackArray(root.optArrayFlexible("tracks", "songs", "items"))

        // fallbackName is trimmed and used only when the reply carries no name. A blank result
        // rejects the whole profile.
        val name = artistObj.optNonBlankString("name", "artistName", "artist_name", "title")
            ?: fallbackName.trim()
        if (name.isBlank()) {
            return null
        }

        // Photo precedence: a sanitized photo URL from the artist object, else the first track
        // cover, else the first catalog cover, else null.
        val photoUrl = sanitizeRemoteUrl(
            artistObj.optNonBlankString(
                "photoUrl",
                "photo_url",
                "imageUrl",
                "image_url",
                "coverUrl",
                "cover_url",
                "avatarUrl",
                "avatar_url",
            ),
        ) ?: tracks.firstNotNullOfOrNull { it.coverUrl } ?: catalogs.firstNotNullOfOrNull { it.coverUrl }

        // A missing synopsis becomes an empty string. That text then decides hasSynopsis when no
        // explicit flag is given.
        val synopsis = artistObj.optNonBlankString(
            "synopsis",
            "sinopse",
            "bio",
            "biography",
            "description",
        ).orEmpty()

        // With a hasSynopsis key present, the result is the flag OR a non-blank synopsis, so
        // actual text overrides an explicit false. Without the key, only the text decides.
        // Example: hasSynopsis false together with a bio gives true.
        val hasSynopsis = (artistObj.optBooleanFlexible("hasSynopsis", "has_synopsis") || synopsis.isNotBlank()).takeIf {
            artistObj.has("hasSynopsis") || artistObj.has("has_synopsis")
        } ?: synopsis.isNotBlank()

        // Counts from the reply win when positive; otherwise the size of the parsed list is used.
        val tracksCountRaw = artistObj.optIntFlexible("tracksCount", "tracks_count", "trackCount")
        val catalogsCountRaw = artistObj.optIntFlexible("catalogsCount", "catalogs_count", "catalogCount")

        // The id may be empty when no id key exists. formedYear accepts a number or a string and
        // is stored as text.
        val artist = PanelArtistInfo(
            id = artistObj.optFlexibleId("id", "_id", "artistId", "artist_id").orEmpty(),
            name = name,
            genre = artistObj.optNonBlankString("genre", "primaryGenre", "style").orEmpty(),
            origin = artistObj.optNonBlankString("origin", "city", "hometown", "origem").orEmpty(),
            formedYear = artistObj.optFlexibleId("formedYear", "formed_year", "since", "year").orEmpty(),
            photoUrl = photoUrl,
            synopsis = synopsis,
            hasSynopsis = hasSynopsis,
            tracksCount = if (tracksCountRaw > 0) tracksCountRaw else tracks.size,
            catalogsCount = if (catalogsCountRaw > 0) catalogsCountRaw else catalogs.size,
        )

        return PanelArtistProfile(
            artist = artist,
            catalogs = catalogs,
            tracks = tracks,
        )
    }

    /**
     * Reads the plan catalog together with the payment settings. Blank text, or text that does not
     * parse as a JSON object, yields the default response rather than an exception. Fields are
     * looked up in the unwrapped payload first and then in the raw root.
     */
    fun parsePlansCatalogResponse(rawJson: String): PanelPlansCatalogResponse {
        val trimmed = rawJson.trim()
        if (trimmed.isBlank()) {
            return PanelPlansCatalogResponse()
        }
        if (trimmed.startsWith("[")) {
            // A bare array holds plans only, so the catalog is reported enabled with the default
            // gateway payment mode. A malformed array gives an empty plan list.
            val plans = runCatching { parsePlanArray(JSONArray(trimmed)) }.getOrDefault(emptyList())
            return PanelPlansCatalogResponse(enabled = true, paymentMode = "mercadopago", plans = plans)
        }

        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return PanelPlansCatalogResponse()
        val payload = unwrapObject(root)
        // Plans come from the payload. If none of its keys holds an array, the root is searched
        // with a shorter key list.
        val array = payload.optArrayFlexible("plans", "activePlans", "active_plans", "items", "data")
        val plans = parsePlanArray(array ?: root.optArrayFlexible("plans", "activePlans", "active_plans", "items"))

        // True if either level requires a partner code.
        val requiresPartner = payload.optBooleanFlexible("requiresPartnerCode", "requires_partner_code") ||
            root.optBooleanFlexible("requiresPartnerCode", "requires_partner_code")
        // Empty string when neither level names an owner type.
        val ownerType = payload.optNonBlankString("ownerType", "owner_type")
            ?: root.optNonBlankString("ownerType", "owner_type")
            ?: ""
        // An explicit mode at either level wins. Otherwise, requiring a partner code or an
        // unclaimed_trial owner type in any letter case selects unclaimed_trial, and anything else
        // gets the default gateway mode. Example: no mode and ownerType UNCLAIMED_TRIAL give
        // unclaimed_trial.
        val paymentMode = payload.optNonBlankString("paymentMode", "payment_mode")
            ?: root.optNonBlankString("paymentMode", "payment_mode")
            ?: if (requiresPartner || ownerType.equals("unclaimed_trial", ignoreCase = true)) {
                "unclaimed_trial"
            } else {
                "mercadopago"
            }
        // An explicit enabled key decides, payload first. Without one, the catalog is enabled
        // unless a partner code is required or the payment mode equals the single excluded value
        // compared below, ignoring case.
        val enabled = when {
            payload.has("enabled") -> payload.optBooleanFlexible("enabled")
            root.has("enabled") -> root.optBooleanFlexible("enabled")
            else -> !requiresPartner && !paymentMode.equals("whatsapp_only", ignoreCase = true)
        }

        // The phone keeps only digits and becomes null if none remain; for example (12) 345-678
        // becomes 12345678. The default payment method pix and the currency BRL come from the
        // payload only. Both endpoints pass through sanitizeRemoteUrl, so relative paths resolve
        // against PANEL_ORIGIN.
        return PanelPlansCatalogResponse(
            enabled = enabled,
            ownerType = ownerType,
            paymentMode = paymentMode,
            requiresPartnerCode = requiresPartner,
            franchiseName = payload.optNonBlankString("franchiseName", "franchise_name")
                ?: root.optNonBlankString("franchiseName", "franchise_name"),
            resellerName = payload.optNonBlankString("resellerName", "reseller_name")
                ?: root.optNonBlankString("resellerName", "reseller_name"),
            resellerPhone = (
                payload.optNonBlankString("resellerPhone", "reseller_phone", "whatsapp")
                    ?: root.optNonBlankString("resellerPhone", "reseller_phone", "whatsapp")
                )
                ?.filter { it.isDigit() }
                ?.takeIf { it.isNotBlank() },
            defaultPaymentMethod = payload.optNonBlankString("defaultPaymentMethod", "default_payment_method") ?: "pix",
            currency = payload.optNonBlankString("currency") ?: "BRL",
            message = payload.optNonBlankString("message", "notice", "description")
                ?: root.optNonBlankString("message", "notice"),
            bindPartnerEndpoint = sanitizeRemoteUrl(
                payload.optNonBlankString("bindPartnerEndpoint", "bind_partner_endpoint")
                    ?: root.optNonBlankString("bindPartnerEndpoint", "bind_partner_endpoint"),
            ),
            checkoutEndpoint = sanitizeRemoteUrl(
                payload.optNonBlankString("checkoutEndpoint", "checkout_endpoint")
                    ?: root.optNonBlankString("checkoutEndpoint", "checkout_endpoint"),
            ),
            plans = plans,
        )
    }

    /**
     * Convenience wrapper that keeps only the plans, with the same handling of blank or malformed
     * input.
     */
    fun parsePlansResponse(rawJson: String): List<PanelPlanItem> =
        parsePlansCatalogResponse(rawJson).plans

    /**
     * Reads a checkout or payment-status reply into an order. Each field is searched in the order
     * object, then in the plan, pix or client object where relevant, then in the payload and root,
     * and finally a fixed default is used. Returns null for blank or unparsable text and when
     * nothing identifies an order.
     */
    fun parsePaymentOrderResponse(
        rawJson: String,
        fallbackOrderId: String = "",
        fallbackPlanId: String = "",
    ): PanelPaymentOrder? {
        val trimmed = rawJson.trim()
        if (trimmed.isBlank()) return null

        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        val payload = unwrapObject(root)
        // The order may be nested under order, payment or checkout in the payload, or under order
        // or payment at the root. Without any of these, the payload itself acts as the order.
        val orderObj = payload.optJSONObject("order")
            ?: payload.optJSONObject("payment")
            ?: payload.optJSONObject("checkout")
            ?: root.optJSONObject("order")
            ?: root.optJSONObject("payment")
            ?: payload
        // The plan, pix and client objects are looked up on the order first and then on the outer
        // levels, so a flat reply also works. For pix, a qrCodeObj object on the order is accepted
        // as well.
        val planObj = orderObj.optJSONObject("plan") ?: payload.optJSONObject("plan") ?: root.optJSONObject("plan")
        val pixObj = orderObj.optJSONObject("pix") ?: payload.optJSONObject("pix") ?: orderObj.optJSONObject("qrCodeObj")
        val clientObj = orderObj.optJSONObject("client") ?: payload.optJSONObject("client") ?: root.optJSONObject("client")

        // Falls back to the trimmed fallbackOrderId, which may be blank; blankness is checked
        // before returning.
        val orderId = orderObj.optFlexibleId(
            "orderId",
            "order_id",
            "id",
            "_id",
            "paymentId",
            "payment_id",
            "preferenceId",
            "preference_id",
        ) ?: payload.optFlexibleId("orderId", "order_id", "id", "paymentId")
            ?: fallbackOrderId.trim()

        // Optional reference, null when absent at both levels.
        val orderCode = orderObj.optNonBlankString("orderCode", "order_code", "reference", "externalReference")
            ?: payload.optNonBlankString("orderCode", "order_code", "reference")

        // The plan id chain ends at fallbackPlanId, which is used as given without trimming.
        val planId = orderObj.optFlexibleId("planId", "plan_id", "planKey", "plan_key")
            ?: planObj?.optFlexibleId("id", "planId", "plan_id", "slug", "key")
            ?: payload.optFlexibleId("planId", "plan_id")
            ?: fallbackPlanId

        // Ends as an empty string when no level names the plan. orEmpty binds only to the last
        // lookup, which is still enough to make the whole chain non-null.
        val planName = orderObj.optNonBlankString("planName", "plan_name", "title", "planTitle", "plan_title")
            ?: planObj?.optNonBlankString("name", "title", "planName")
            ?: payload.optNonBlankString("planName", "plan_name", "planTitle")
            .orEmpty()

        val targetPlan = orderObj.optNonBlankString("targetPlan", "target_plan")
            ?: planObj?.optNonBlankString("targetPlan", "target_plan")
            ?: payload.optNonBlankString("targetPlan", "target_plan")

        // Zero when neither the order nor the plan gives a positive duration; the payload is not
        // consulted.
        val days = orderObj.optIntFlexible("days", "durationDays", "duration_days").takeIf { it > 0 }
            ?: planObj?.optIntFlexible("days", "durationDays", "duration_days")?.takeIf { it > 0 }
            ?: 0

        // Defaults to pix. The generic type key on the order also counts as a method.
        val paymentMethod = orderObj.optNonBlankString("paymentMethod", "payment_method", "method", "type")
            ?: payload.optNonBlankString("paymentMethod", "payment_method")
            ?: "pix"

        // Defaults to pending. The status text keeps the letter case and spelling the server sent.
        val status = orderObj.optNonBlankString("status", "paymentStatus", "payment_status", "orderStatus", "state")
            ?: payload.optNonBlankString("status", "paymentStatus", "payment_status")
            ?: "pending"

        // Optional gateway-specific status, null when absent.
        val mpStatus = orderObj.optNonBlankString("mpStatus", "mp_status", "mercadoPagoStatus")
            ?: payload.optNonBlankString("mpStatus", "mp_status")

        // Positive integer cents, or null; zero and negative values are treated as missing.
        val amountCents = orderObj.optIntFlexible("amountCents", "amount_cents", "priceCents", "price_cents").takeIf { it > 0 }
            ?: payload.optIntFlexible("amountCents", "amount_cents", "priceCents", "price_cents").takeIf { it > 0 }
            ?: planObj?.optIntFlexible("priceCents", "price_cents", "amountCents")?.takeIf { it > 0 }

        // Takes a decimal amount from the order, the payload or the plan, accepting strings with
        // currency text or a decimal comma. Otherwise the cents are divided by 100. Example: only
        // amountCents 1990 gives 19.9.
        val amountValue = orderObj.optDoubleFlexible(
            "amount",
            "priceBrl",
            "price_brl",
            "price",
            "total",
            "value",
            "transactionAmount",
            "transaction_amount",
        ).takeIf { it > 0 }
            ?: payload.optDoubleFlexible("amount", "priceBrl", "price_brl", "price", "total", "value").takeIf { it > 0 }
            ?: planObj?.optDoubleFlexible("priceBrl", "price_brl", "price", "amount", "value")?.takeIf { it > 0 }
            ?: amountCents?.let { it / 100.0 }

        // A preformatted text wins; otherwise the amount is formatted, so 19.9 becomes R$ 19,90.
        // Null when there is no amount at all.
        val amountFormatted = orderObj.optNonBlankString(
            "amountFormatted",
            "amount_formatted",
            "priceFormatted",
            "price_formatted",
            "displayAmount",
        ) ?: payload.optNonBlankString("amountFormatted", "priceFormatted")
            ?: planObj?.optNonBlankString("priceFormatted", "price_formatted")
            ?: amountValue?.let { formatBrlPrice(it) }

        // The copy-and-paste payment code, tried on the order's many key spellings, then the pix
        // object, then the payload; null if none has it.
        val pixQrCode = orderObj.optNonBlankString(
            "pixQrCode",
            "pix_qr_code",
            "qrCode",
            "qr_code",
            "pixCopyPaste",
            "pix_copy_paste",
            "copyPaste",
            "copy_paste",
            "emv",
            "payload",
            "brcode",
            "pixCode",
            "pix_code",
        ) ?: pixObj?.optNonBlankString("qrCode", "qr_code", "copyPaste", "copy_paste", "emv", "payload", "brcode", "code")
            ?: payload.optNonBlankString("pixQrCode", "pix_qr_code", "qrCode", "qr_code", "pixCopyPaste", "copyPaste")

        // Raw QR image text from the same three levels. It may be a data URI, which the next step
        // strips.
        val pixQrBase64Raw = orderObj.optNonBlankString(
            "pixQrBase64",
            "pix_qr_base64",
            "pixQrCodeBase64",
            "pix_qr_code_base64",
            "qrCodeBase64",
            "qr_code_base64",
            "qrImageBase64",
            "qr_image_base64",
            "qrCodeImage",
            "qr_code_image",
        ) ?: pixObj?.optNonBlankString("pixQrBase64", "qrCodeBase64", "qr_code_base64", "base64", "imageBase64", "image")
            ?: payload.optNonBlankString("pixQrBase64", "pix_qr_base64", "pixQrCodeBase64", "qrCodeBase64", "qr_code_base64")

        // Strips a data-URI prefix so only the raw base64 payload remains.
        val pixQrBase64 = pixQrBase64Raw?.substringAfter("base64,", pixQrBase64Raw)?.trim()?.takeIf { it.isNotBlank() }

        // A separate pay-page URL, which is also the last fallback for the checkout URL below.
        val payPageUrl = sanitizeRemoteUrl(
            orderObj.optNonBlankString("payPageUrl", "pay_page_url") ?: payload.optNonBlankString("payPageUrl", "pay_page_url"),
        )

        // The checkout text is chosen first and then sanitized. If that text is missing or
        // rejected, payPageUrl is used instead. Example: an http checkoutUrl alongside a valid
        // payPageUrl yields the payPageUrl.
        val checkoutUrl = sanitizeRemoteUrl(
            orderObj.optNonBlankString(
                "checkoutUrl",
                "checkout_url",
                "initPoint",
                "init_point",
                "paymentUrl",
                "payment_url",
                "ticketUrl",
                "ticket_url",
                "payPageUrl",
                "pay_page_url",
                "externalUrl",
                "url",
                "link",
            ) ?: pixObj?.optNonBlankString("ticketUrl", "ticket_url", "url")
                ?: payload.optNonBlankString("checkoutUrl", "checkout_url", "initPoint", "init_point", "paymentUrl", "ticketUrl", "payPageUrl", "url"),
        ) ?: payPageUrl

        // Unlike the other URLs, the status URL prefers the payload over the order object.
        val statusUrl = sanitizeRemoteUrl(
            payload.optNonBlankString("statusUrl", "status_url")
                ?: orderObj.optNonBlankString("statusUrl", "status_url")
                ?: root.optNonBlankString("statusUrl", "status_url"),
        )

        // A client object, when present, is handed to PanelClientParser together with the payload.
        // The result feeds the activation fields below and is returned as client.
        val parsedActivation = clientObj?.let { PanelClientParser.parseProfileFromJson(it, payload) }

        // Activation code precedence: the order object, then the parsed client profile when its
        // code is non-blank, then the raw client object, then the payload.
        val activationCode = orderObj.optFlexibleId(
            "activationCode",
            "activation_code",
            "accessCode",
            "access_code",
            "releasedCode",
            "released_code",
            "clientCode",
            "code8",
        ) ?: parsedActivation?.activationCode?.takeIf { it.isNotBlank() }
            ?: clientObj?.optFlexibleId("activationCode", "activation_code", "accessCode", "code")
            ?: payload.optFlexibleId("activationCode", "activation_code", "accessCode", "releasedCode")

        // Only an 8-digit code is accepted as a valid activation code.
        val activationCodeNormalized = activationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }

        // Expiry text is taken as given, trying the order, the parsed profile, the client object
        // and the payload in turn.
        val expiresAt = orderObj.optNonBlankString("expiresAt", "expires_at", "expirationDate", "validUntil")
            ?: parsedActivation?.expiresAt
            ?: clientObj?.optNonBlankString("expiresAt", "expires_at", "validUntil")
            ?: payload.optNonBlankString("expiresAt", "expires_at")

        // Root-level error text is the last resort for the message.
        val message = orderObj.optNonBlankString("message", "statusMessage", "status_message", "detail")
            ?: payload.optNonBlankString("message", "statusMessage", "detail")
            ?: root.optNonBlankString("message", "error")

        // Three states: true or false when some level has one of these keys, with the order object
        // checked first; null when the reply said nothing.
        val activated = when {
            orderObj.has("activated") || orderObj.has("isActivated") || orderObj.has("is_activated") ->
                orderObj.optBooleanFlexible("activated", "isActivated", "is_activated")
            payload.has("activated") || payload.has("isActivated") ->
                payload.optBooleanFlexible("activated", "isActivated")
            root.has("activated") -> root.optBooleanFlexible("activated")
            else -> null
        }

        val activatedAt = orderObj.optNonBlankString("activatedAt", "activated_at")
            ?: payload.optNonBlankString("activatedAt", "activated_at")

        // An activated order always counts as paid. Otherwise explicit paid, isPaid or approved
        // keys decide, then an explicit activated false gives false, and otherwise the result is
        // null. Example: no activated key and approved 1 on the order give true.
        val paid = when {
            activated == true -> true
            orderObj.has("paid") || orderObj.has("isPaid") || orderObj.has("is_paid") || orderObj.has("approved") ->
                orderObj.optBooleanFlexible("paid", "isPaid", "is_paid", "approved")
            payload.has("paid") || payload.has("isPaid") || payload.has("approved") ->
                payload.optBooleanFlexible("paid", "isPaid", "approved")
            activated != null -> activated
            else -> null
        }

        // Owner type and franchise name prefer the payload, then the order, then the root.
        val ownerType = payload.optNonBlankString("ownerType", "owner_type")
            ?: orderObj.optNonBlankString("ownerType", "owner_type")
            ?: root.optNonBlankString("ownerType", "owner_type")

        val franchiseName = payload.optNonBlankString("franchiseName", "franchise_name")
            ?: orderObj.optNonBlankString("franchiseName", "franchise_name")
            ?: root.optNonBlankString("franchiseName", "franchise_name")

        // Device limit from the order, the plan or the payload when positive, else 1.
        val maxDevices = orderObj.optIntFlexible("maxDevices", "max_devices", "devices", "screens").takeIf { it > 0 }
            ?: planObj?.optIntFlexible("maxDevices", "max_devices", "devices", "screens")?.takeIf { it > 0 }
            ?: payload.optIntFlexible("maxDevices", "max_devices").takeIf { it > 0 }
            ?: 1

        // A reply with no order id, payment code, checkout link, valid activation code or client
        // profile is not treated as an order, and null is returned.
        if (
            orderId.isBlank() &&
            pixQrCode == null &&
            checkoutUrl == null &&
            activationCodeNormalized == null &&
            parsedActivation == null
        ) {
            return null
        }

        // A blank order id is replaced by ord_ followed by the current time in milliseconds, so
        // parsing the same reply twice produces different ids.
        return PanelPaymentOrder(
            orderId = orderId.ifBlank { "ord_${System.currentTimeMillis()}" },
            orderCode = orderCode,
            planId = planId,
            planName = planName,
            targetPlan = targetPlan,
            days = days,
            paymentMethod = paymentMethod,
            status = status,
            mpStatus = mpStatus,
            amountFormatted = amountFormatted,
            pixQrCode = pixQrCode,
            pixQrCodeBase64 = pixQrBase64,
            checkoutUrl = checkoutUrl,
            payPageUrl = payPageUrl,
            statusUrl = statusUrl,
            activationCode = activationCodeNormalized,
            expiresAt = expiresAt,
            message = message,
            isPaidField = paid,
            activated = activated,
            activatedAt = activatedAt,
            ownerType = ownerType,
            franchiseName = franchiseName,
            maxDevices = maxDevices,
            clientProfile = parsedActivation,
        )
    }

    /**
     * Turns a plan array into displayable plans. It skips inactive, hidden or incomplete entries,
     * rewrites device wording to match each plan's device limit, fills in prices and labels, and
     * then sorts the result.
     */
    private fun parsePlanArray(array: JSONArray?): List<PanelPlanItem> {
        if (array == null) return emptyList()
        val result = mutableListOf<PanelPlanItem>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped.
            val obj = array.optJSONObject(i) ?: continue
            // Any explicit active key decides. Without one, a plan is active unless its status
            // reads inactive in any letter case. Example: status Inactive gives false; status
            // draft gives true.
            val activeFlag = if (obj.has("active") || obj.has("isActive") || obj.has("is_active") || obj.has("enabled")) {
                obj.optBooleanFlexible("active", "isActive", "is_active", "enabled")
            } else {
                obj.optNonBlankString("status")?.equals("inactive", ignoreCase = true) != true
            }
            // Visible unless a visibleInApk key is present and not truthy; a present key holding
            // an unrecognized string counts as hidden.
            val visible = (!obj.has("visibleInApk") && !obj.has("visible_in_apk")) ||
                obj.optBooleanFlexible("visibleInApk", "visible_in_apk")
            if (!activeFlag || !visible) continue
            // Plans need both an id and a name; if either is missing, the plan is dropped without
            // error.
            val id = obj.optFlexibleId("id", "planId", "plan_id", "slug", "key", "code") ?: continue
            val name = obj.optNonBlankString("name", "title", "label", "planName") ?: continue
            // The device limit, default 1, also drives reconcileDeviceCountText for the
            // description, the badge and the features.
            val maxDevices = obj.optIntFlexible("maxDevices", "max_devices", "devices", "screens", "telas", "maxScreens", "max_screens")
                .takeIf { it > 0 } ?: 1
            val descriptionSafe = obj.optNonBlankString("description", "subtitle", "summary", "details").orEmpty()
                .let { reconcileDeviceCountText(it, maxDevices) }
            // Cents and the decimal price are read independently; a positive decimal price wins
            // below.
            val priceCents = obj.optIntFlexible("priceCents", "price_cents", "amountCents", "amount_cents").takeIf { it > 0 }
            val priceBrl = obj.optDoubleFlexible(
                "priceBrl",
                "price_brl",
                "price",
                "amount",
                "value",
                "monthlyPrice",
                "unitPrice",
                "unit_price",
                "total",
                "valor",
            ).takeIf { it > 0 }
            // Example: priceBrl 29.9 with priceCents 1990 gives 29.9; priceCents 1990 alone gives
            // 19.9; neither gives 0.0.
            val priceValue = priceBrl ?: priceCents?.div(100.0) ?: 0.0
            val originalCents = obj.optIntFlexible(
                "originalPriceCents",
                "original_price_cents",
                "oldPriceCents",
            ).takeIf { it > 0 }
            // The original price follows the same rule as the current one: decimal before cents.
            val originalBrl = obj.optDoubleFlexible(
                "originalPriceBrl",
                "original_price_brl",
                "originalPrice",
                "original_price",
                "oldPrice",
                "old_price",
                "compareAtPrice",
            ).takeIf { it > 0 }
            val originalValue = originalBrl ?: originalCents?.div(100.0) ?: 0.0
            // The formatted price falls back to the computed amount, and to the fixed label
            // Consulte when the price is 0. The original price is formatted only when it is higher
            // than the current price. Duration defaults to 30 days, the payment method to both and
            // sortOrder to 0. featured reads any of the highlight keys.
            result += PanelPlanItem(
                id = id,
                name = name,
                description = descriptionSafe,
                priceFormatted = obj.optNonBlankString(
                    "priceFormatted",
                    "price_formatted",
                    "formattedPrice",
                    "displayPrice",
                    "priceLabel",
                ) ?: priceValue.takeIf { it > 0 }?.let { formatBrlPrice(it) } ?: "Consulte",
                priceAmount = priceValue,
                originalPriceFormatted = obj.optNonBlankString(
                    "originalPriceFormatted",
                    "original_price_formatted",
                    "oldPriceFormatted",
                ) ?: originalValue.takeIf { it > priceValue && it > 0 }?.let { formatBrlPrice(it) },
                originalPriceAmount = originalValue,
                durationDays = obj.optIntFlexible("durationDays", "duration_days", "days", "validityDays", "periodDays")
                    .takeIf { it > 0 } ?: 30,
                maxDevices = maxDevices,
                userPlan = obj.optNonBlankString("targetPlan", "target_plan", "userPlan", "user_plan", "tier", "planTier")
                    .orEmpty(),
                paymentMethod = obj.optNonBlankString("paymentMethod", "payment_method") ?: "both",
                sortOrder = obj.optIntFlexible("sortOrder", "sort_order", "order", "position"),
                periodLabel = obj.optNonBlankString("periodLabel", "period_label", "billingCycle", "cycle", "period")
                    .orEmpty(),
                badge = obj.optNonBlankString("badge", "tag", "ribbon", "discountLabel")
                    ?.let { reconcileDeviceCountText(it, maxDevices) },
                isFeatured = obj.optBooleanFlexible(
                    "highlight",
                    "featured",
                    "isFeatured",
                    "is_featured",
                    "popular",
                    "isPopular",
                    "recommended",
                ),
                features = buildList {
                    // Feature texts come from the first matching array and are read with
                    // optString. Blank entries and literal null entries are dropped.
                    val arr = obj.optArrayFlexible("features", "benefits", "perks", "highlights", "items")
                    if (arr != null) {
                        for (j in 0 until arr.length()) {
                            arr.optString(j)?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                                ?.let { add(reconcileDeviceCountText(it, maxDevices)) }
                        }
                    }
                },
            )
        }
        // Ascending sortOrder, then ascending price. sortedWith is stable, so ties keep their
        // array order.
        return result.sortedWith(compareBy<PanelPlanItem> { it.sortOrder }.thenBy { it.priceAmount })
    }

    /**
     * Rewrites device/screen counts in plan texts so they match [maxDevices].
     */
    fun reconcileDeviceCountText(raw: String, maxDevices: Int): String {
        // Blank text or a non-positive limit leaves the text unchanged.
        if (raw.isBlank() || maxDevices <= 0) return raw
        // Matches a number followed by tela or telas as whole words, ignoring case, such as 4
        // Telas or 2tela.
        val karaokeTelaRegex = Regex("(?i)\\b\\d+\\s*telas?\\b")
        // Single-device path. Order matters: the specific phrases are rewritten before the generic
        // number-plus-aparelhos patterns, which would otherwise consume part of them. Example: Até
        // 3 aparelhos simultâneos no mesmo código becomes 1 aparelho conectado simultaneamente,
        // which no later pattern matches again.
        if (maxDevices == 1) {
            return raw
                .replace(karaokeTelaRegex, "1 Tela")
                .replace(
                    Regex("(?i)com\\s+suporte\\s+a\\s+(?:at[eé]\\s+)?\\d+\\s*aparelhos?\\s+simult[aâ]neos?"),
                    "(1 aparelho)",
                )
                .replace(
                    Regex("(?i)para\\s+(?:at[eé]\\s+)?\\d+\\s*aparelhos?(?:\\s+simult[aâ]neos?)?"),
                    "(1 aparelho)",
                )
                .replace(
                    Regex("(?i)at[eé]\\s+\\d+\\s*aparelhos?\\s+simult[aâ]neos?\\s+no\\s+mesmo\\s+c[oó]digo"),
                    "1 aparelho conectado simultaneamente",
                )
                .replace(
                    Regex("(?i)at[eé]\\s+\\d+\\s*aparelhos?\\s+conectados?\\s+simultaneamente"),
                    "1 aparelho conectado simultaneamente",
                )
                .replace(
                    Regex("(?i)(?:at[eé]\\s+)?\\d+\\s*aparelhos?\\s+simult[aâ]neos?"),
                    "1 aparelho conectado",
                )
                .replace(
                    Regex("(?i)\\b\\d+\\s*aparelhos\\b"),
                    "1 aparelho",
                )
        }
        // Multi-device path: numbers, and the singular phrases that the single-device rewrite
        // produces, are raised to maxDevices. Example with 3: (1 aparelho) becomes (3 aparelhos),
        // 1 aparelho conectado simultaneamente becomes Até 3 aparelhos conectados simultaneamente,
        // and 2 telas becomes 3 Telas.
        return raw
            .replace(karaokeTelaRegex, "$maxDevices Telas")
            .replace(Regex("(?i)\\(\\s*1\\s+aparelho\\s*\\)"), "($maxDevices aparelhos)")
            .replace(
                Regex("(?i)1\\s+aparelho\\s+conectado\\s+simultaneamente"),
                "Até $maxDevices aparelhos conectados simultaneamente",
            )
            .replace(Regex("(?i)\\b\\d+\\s*aparelhos\\b"), "$maxDevices aparelhos")
    }

    /**
     * Uses the pt-BR locale, so the decimal separator is a comma and no thousands grouping is
     * added: 1234.5 becomes R$ 1234,50.
     */
    fun formatBrlPrice(amount: Double): String =
        String.format(Locale("pt", "BR"), "R\$ %.2f", amount)

    // Unwraps a `data` envelope unless the root already carries content keys.
    private fun unwrapObject(root: JSONObject): JSONObject {
        // Only an object under data qualifies; a data array leaves the root in place.
        val data = root.optJSONObject("data")
        // Any of these content keys at the root keeps the root, even next to a data object.
        // Example: a root holding revision and a data object is returned as is, so fields are read
        // from the root.
        return if (data != null &&
            !root.has("tracks") &&
            !root.has("queue") &&
            !root.has("catalogs") &&
            !root.has("playlists") &&
            !root.has("radios") &&
            !root.has("liveRadios") &&
            !root.has("live_radios") &&
            !root.has("radio") &&
            !root.has("homeSections") &&
            !root.has("topTracks") &&
            !root.has("artist") &&
            !root.has("revision")
        ) {
            data
        } else {
            root
        }
    }

    /**
     * Entries that are not objects, and radios that parseSingleRadio rejects, are skipped; order
     * is kept.
     */
    private fun parseRadioArray(array: JSONArray?): List<PanelRadioItem> {
        if (array == null) return emptyList()
        val radios = mutableListOf<PanelRadioItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            parseSingleRadio(item)?.let(radios::add)
        }
        return radios
    }

    private fun parseSingleRadio(item: JSONObject): PanelRadioItem? {
        // As a last resort the id can come from genre, so an item with only a genre still forms a
        // radio. With no id-like key at all, the item is rejected.
        val id = item.optFlexibleId("id", "_id", "radioId", "radio_id", "slug", "key", "genre")
            ?: return null
        val genre = item.optNonBlankString("genre", "category", "style").orEmpty()
        // Slug precedence: explicit slug-like keys, then id or _id, then a non-blank genre, then
        // the chosen id. Example: an item with only genre rock gives id rock, slug rock and name
        // Rádio rock.
        val slug = item.optNonBlankString("slug", "key", "streamKey", "stream_key", "idOrGenre")
            ?: item.optFlexibleId("id", "_id")
            ?: genre.takeIf { it.isNotBlank() }
            ?: id
        // The name falls back to the genre, then to the id, each prefixed with Rádio.
        val name = item.optNonBlankString("name", "title", "label")
            ?: genre.takeIf { it.isNotBlank() }?.let { "Rádio $it" }
            ?: "Rádio $id"
        val description = item.optNonBlankString("description", "subtitle").orEmpty()
        // The cover is sanitized. If it is absent or rejected, the first initial track that has a
        // cover supplies it below.
        val coverUrl = sanitizeRemoteUrl(
            item.optNonBlankString(
                "coverUrl",
                "cover_url",
                "artworkUrl",
                "artwork_url",
                "imageUrl",
                "image_url",
                "cover",
                "thumbnailUrl",
            ),
        )

        // Artist names, deduplicated, from an array or from a comma-separated text.
        val artists = parseArtistList(item)
        // Tracks queued when the station starts; invalid ones are dropped by parseTrackArray.
        val initialTracks = parseTrackArray(
            item.optArrayFlexible(
                "initialQueue",
                "initial_queue",
                "queue",
                "tracks",
                "songs",
                "items",
            ),
        )
        // A positive count from the reply wins; otherwise the number of parsed initial tracks is
        // used.
        val trackCount = item.optIntFlexible("trackCount", "track_count", "tracksCount", "totalTracks", "total_tracks", "count")
            .takeIf { it > 0 }
            ?: initialTracks.size

        // A blank genre is replaced by the name, which is never blank, so genre is never blank in
        // the result.
        return PanelRadioItem(
            id = id,
            key = slug,
            name = name,
            genre = genre.ifBlank { name },
            description = description,
            coverUrl = coverUrl ?: initialTracks.firstNotNullOfOrNull { it.coverUrl },
            artists = artists,
            trackCount = trackCount,
            initialTracks = initialTracks,
        )
    }

    /**
     * Parses catalogs, skipping non-objects and entries without an id or a name-like title. The
     * artist defaults to the title, featured is true when the caller forces it or the item says
     * so, and trackCount is 0 when absent.
     */
    private fun parseCatalogArray(
        array: JSONArray?,
        defaultFeatured: Boolean,
    ): List<PanelCatalogItem> {
        if (array == null) return emptyList()
        val catalogs = mutableListOf<PanelCatalogItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optFlexibleId("id", "_id", "catalogId", "catalog_id", "slug") ?: continue
            val title = item.optNonBlankString("name", "title", "album") ?: continue
            val artist = item.optNonBlankString("artist", "artistName", "artist_name", "author") ?: title
            val cover = sanitizeRemoteUrl(
                item.optNonBlankString(
                    "coverUrl",
                    "cover_url",
                    "artworkUrl",
                    "artwork_url",
                    "imageUrl",
                    "image_url",
                    "cover",
                    "thumbnailUrl",
                ),
            )
            val desc = item.optNonBlankString("description", "subtitle").orEmpty()
            val genre = item.optNonBlankString("genre")
            val featured = defaultFeatured || item.optBooleanFlexible("featured", "isFeatured", "is_featured")
            val trackCount = item.optIntFlexible("trackCount", "track_count", "tracksCount", "count")

            catalogs += PanelCatalogItem(
                id = id,
                name = title,
                artist = artist,
                coverUrl = cover,
                description = desc,
                genre = genre,
                isFeatured = featured,
                trackCount = trackCount,
            )
        }
        return catalogs
    }

    /**
     * Keeps array order. Entries that are not objects or that fail parseSingleTrack are skipped.
     */
    private fun parseTrackArray(array: JSONArray?): List<PanelTrackItem> {
        if (array == null) return emptyList()
        val tracks = mutableListOf<PanelTrackItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            parseSingleTrack(item)?.let(tracks::add)
        }
        return tracks
    }

    /**
     * A track requires an id and a stream URL that survives sanitizeRemoteUrl. Otherwise the
     * result is null, which the list parsers treat as skip.
     */
    private fun parseSingleTrack(item: JSONObject): PanelTrackItem? {
        val id = item.optFlexibleId("id", "_id", "trackId", "track_id") ?: return null
        // The generic url key is the last spelling tried for the stream.
        val streamUrl = sanitizeRemoteUrl(
            item.optNonBlankString(
                "streamUrl",
                "stream_url",
                "audioUrl",
                "audio_url",
                "playUrl",
                "play_url",
                "url",
            ),
        ) ?: return null

        // Tracks without a title are shown as Faixa followed by the id.
        val title = item.optNonBlankString("title", "name") ?: "Faixa $id"
        val coverUrl = sanitizeRemoteUrl(
            item.optNonBlankString(
                "coverUrl",
                "cover_url",
                "artworkUrl",
                "artwork_url",
                "imageUrl",
                "image_url",
                "cover",
                "thumbnailUrl",
            ),
        )
        // Catalog info may be nested under catalog or albumObj. For both the id and the name, flat
        // keys on the track win over the nested object.
        val catalogObj = item.optJSONObject("catalog") ?: item.optJSONObject("albumObj")
        val catalogId = item.optFlexibleId("catalogId", "catalog_id", "albumId", "album_id")
            ?: catalogObj?.optFlexibleId("id", "_id")
        // The album ends as an empty string when neither source names it; orEmpty applies to the
        // nested lookup, the last operand.
        val album = item.optNonBlankString(
            "album",
            "catalogName",
            "catalog_name",
            "catalogTitle",
            "catalog_title",
        ) ?: catalogObj?.optNonBlankString("name", "title").orEmpty()
        val artist = item.optNonBlankString("artist", "artistName", "artist_name").orEmpty()
        val genre = item.optNonBlankString("genre")
        // The format stays raw text; mapFormatToMimeType turns it into a MIME type where one is
        // needed.
        val format = item.optNonBlankString("format", "mimeType", "mime_type", "codec", "ext").orEmpty()
        // Whole seconds; milliseconds and ambiguous duration values are converted.
        val durationSec = parseDurationSeconds(item)
        // Both counters are 0 when absent, and numeric strings with decimals are truncated.
        val fileSizeBytes = item.optLongFlexible("fileSizeBytes", "file_size_bytes", "size", "fileSize")
        val playCount = item.optLongFlexible("playCount", "play_count", "plays", "totalPlays", "total_plays", "listenCount")

        return PanelTrackItem(
            id = id,
            title = title,
            streamUrl = streamUrl,
            coverUrl = coverUrl,
            genre = genre,
            artist = artist,
            album = album,
            catalogId = catalogId,
            format = format,
            durationSec = durationSec,
            fileSizeBytes = fileSizeBytes,
            playCount = playCount,
        )
    }

    /**
     * Parses playlists, collecting both the fully parsed tracks and the bare ids of every
     * referenced track.
     */
    private fun parsePlaylistArray(
        array: JSONArray?,
        defaultFeatured: Boolean,
    ): List<PanelPlaylistItem> {
        if (array == null) return emptyList()
        val playlists = mutableListOf<PanelPlaylistItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // Entries without an id or a name are dropped.
            val id = item.optFlexibleId("id", "_id", "playlistId", "playlist_id", "slug") ?: continue
            val name = item.optNonBlankString("name", "title") ?: continue
            val description = item.optNonBlankString("description", "subtitle").orEmpty()
            val cover = sanitizeRemoteUrl(
                item.optNonBlankString(
                    "coverUrl",
                    "cover_url",
                    "artworkUrl",
                    "artwork_url",
                    "imageUrl",
                    "image_url",
                    "cover",
                    "thumbnailUrl",
                ),
            )
            val featured = defaultFeatured || item.optBooleanFlexible("featured", "isFeatured", "is_featured")

            val tracks = mutableListOf<PanelTrackItem>()
            val trackIds = mutableListOf<String>()
            // Items may be track objects, wrappers with a track field, or plain string or number
            // ids; other values are ignored.
            val itemsArray = item.optArrayFlexible("tracks", "items", "songs")
            if (itemsArray != null) {
                for (j in 0 until itemsArray.length()) {
                    val raw = itemsArray.opt(j)
                    when (raw) {
                        is JSONObject -> {
                            val track = raw.optJSONObject("track") ?: raw
                            val parsed = parseSingleTrack(track)
                            if (parsed != null) {
                                tracks += parsed
                                trackIds += parsed.id
                            } else {
                                // A track object that cannot be parsed, for instance one without a
                                // stream URL, still contributes its id, so trackIds can be longer
                                // than tracks.
                                track.optFlexibleId("id", "trackId", "track_id")?.let(trackIds::add)
                            }
                        }
                        is String, is Number -> {
                            // Bare ids are converted to text and trimmed; blank ones are skipped.
                            raw.toString().trim().takeIf { it.isNotBlank() }?.let(trackIds::add)
                        }
                    }
                }
            }

            val directIds = item.optArrayFlexible("trackIds", "track_ids")
            // A separate trackIds array is consulted only when the items gave no ids at all.
            if (trackIds.isEmpty() && directIds != null) {
                for (j in 0 until directIds.length()) {
                    directIds.opt(j)?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let(trackIds::add)
                }
            }

            playlists += PanelPlaylistItem(
                id = id,
                name = name,
                description = description,
                coverUrl = cover,
                isFeatured = featured,
                tracks = tracks,
                trackIds = trackIds,
            )
        }
        return playlists
    }

    /**
     * Builds home sections. Each section's declared type gives a default kind, every item may
     * override it, and invalid items are skipped.
     */
    private fun parseHomeSections(array: JSONArray?): List<PanelHomeSection> {
        if (array == null) return emptyList()
        val sections = mutableListOf<PanelHomeSection>()
        for (i in 0 until array.length()) {
            val sectionObj = array.optJSONObject(i) ?: continue
            // Without an id key, the section is named sec_ plus its index in the source array,
            // counting skipped entries; for example the third entry becomes sec_2.
            val sectionId = sectionObj.optFlexibleId("id", "key", "slug") ?: "sec_$i"
            // Sections without a title are dropped entirely.
            val title = sectionObj.optNonBlankString("title", "name", "heading", "label") ?: continue
            val subtitle = sectionObj.optNonBlankString("subtitle", "description").orEmpty()
            val sectionType = sectionObj.optNonBlankString("type", "kind", "itemType", "contentType")
                ?.lowercase()
                .orEmpty()

            // Live radio is tested before plain radio because live_radio also contains radio.
            // Unrecognized or missing types default to TRACK. Examples: live_radios gives
            // LIVE_RADIO, radio_stations gives RADIO, albums gives CATALOG.
            val type = when {
                sectionType.contains("live_radio") || sectionType.contains("liveradio") || sectionType == "live" -> PanelHomeItemKind.LIVE_RADIO
                sectionType.contains("radio") || sectionType.contains("station") -> PanelHomeItemKind.RADIO
                sectionType.contains("playlist") -> PanelHomeItemKind.PLAYLIST
                sectionType.contains("catalog") || sectionType.contains("album") -> PanelHomeItemKind.CATALOG
                else -> PanelHomeItemKind.TRACK
            }

            // The first array among these keys holds the items; a section without one is skipped.
            val sectionItemsArray = sectionObj.optArrayFlexible(
                "items",
                "tracks",
                "playlists",
                "catalogs",
                "albums",
                "liveRadios",
                "live_radios",
                "radios",
                "stations",
                "data",
            ) ?: continue
            val resolvedItems = mutableListOf<PanelHomeSectionItem>()

            for (j in 0 until sectionItemsArray.length()) {
                val itemObj = sectionItemsArray.optJSONObject(j) ?: continue
                val detectedType = itemObj.optNonBlankString("type", "kind", "itemType")?.lowercase()

                // An explicit item type wins; otherwise the kind is inferred from the item's and section's keys.
                val itemType = when {
                    detectedType?.contains("live_radio") == true || detectedType?.contains("liveradio") == true ->
                        PanelHomeItemKind.LIVE_RADIO
                    // Live signals are checked before the radio type. An item with isLive, a
                    // proxyStreamUrl or liveRadio key, or any item in a section that carries a
                    // liveRadios key, is read as a live radio even if its own type says radio.
                    itemObj.optBooleanFlexible("isLive", "is_live") ||
                        itemObj.has("proxyStreamUrl") ||
                        itemObj.has("liveRadio") ||
                        sectionObj.has("liveRadios") ->
                        PanelHomeItemKind.LIVE_RADIO
                    detectedType?.contains("radio") == true || detectedType?.contains("station") == true ->
                        PanelHomeItemKind.RADIO
                    detectedType?.contains("playlist") == true -> PanelHomeItemKind.PLAYLIST
                    detectedType?.contains("catalog") == true || detectedType?.contains("album") == true ->
                        PanelHomeItemKind.CATALOG
                    detectedType?.contains("track") == true -> PanelHomeItemKind.TRACK
                    // Key-based guesses come after the explicit types: radio markers, then stream
                    // URLs, then track id lists, then section-level catalog keys. With none of
                    // these, the section's default kind applies.
                    itemObj.has("radio") || itemObj.has("includedArtists") || itemObj.has("initialQueue") || sectionObj.has("radios") ->
                        PanelHomeItemKind.RADIO
                    itemObj.has("streamUrl") || itemObj.has("stream_url") || itemObj.has("audioUrl") ->
                        PanelHomeItemKind.TRACK
                    itemObj.has("trackIds") || itemObj.has("track_ids") || sectionObj.has("playlists") ->
                        PanelHomeItemKind.PLAYLIST
                    sectionObj.has("catalogs") || sectionObj.has("albums") ->
                        PanelHomeItemKind.CATALOG
                    else -> type
                }

                // Picks the object to parse: the wrapper's nested entity when present, else the
                // item itself.
                val body = when (itemType) {
                    PanelHomeItemKind.TRACK ->
                        itemObj.optJSONObject("track") ?: itemObj
                    PanelHomeItemKind.PLAYLIST ->
                        itemObj.optJSONObject("playlist") ?: itemObj
                    PanelHomeItemKind.CATALOG ->
                        itemObj.optJSONObject("catalog") ?: itemObj.optJSONObject("albumObj") ?: itemObj
                    PanelHomeItemKind.RADIO ->
                        itemObj.optJSONObject("radio") ?: itemObj.optJSONObject("station") ?: itemObj
                    PanelHomeItemKind.LIVE_RADIO ->
                        itemObj.optJSONObject("liveRadio") ?: itemObj.optJSONObject("radio") ?: itemObj
                }

                when (itemType) {
                    PanelHomeItemKind.TRACK -> {
                        // When the track is invalid, continue skips only this item and the section
                        // loop goes on.
                        val track = parseSingleTrack(body) ?: continue
                        // The subtitle falls back from the artist to the album, then to a fixed
                        // label.
                        resolvedItems += PanelHomeSectionItem(
                            kind = PanelHomeItemKind.TRACK,
                            id = track.id,
                            title = track.title,
                            subtitle = track.artist.ifBlank { track.album.ifBlank { "Demo Tunes" } },
                            coverUrl = track.coverUrl,
                            track = track,
                        )
                    }
                    // Playlist items carry only an id, name, description and cover. Tracks are not
                    // parsed here, and every playlist is marked featured.
                    PanelHomeItemKind.PLAYLIST -> {
                        val pId = body.optFlexibleId("id", "_id", "playlistId", "playlist_id", "slug") ?: continue
                        val pName = body.optNonBlankString("name", "title") ?: continue
                        val pCover = sanitizeRemoteUrl(
                            body.optNonBlankString(
                                "coverUrl",
                                "cover_url",
                                "artworkUrl",
                                "artwork_url",
                                "imageUrl",
                                "image_url",
                                "cover",
                                "thumbnailUrl",
                            ),
                        )
                        val pDescription = body.optNonBlankString("description", "subtitle").orEmpty()
                        val playlist = PanelPlaylistItem(
                            id = pId,
                            name = pName,
                            description = pDescription,
                            coverUrl = pCover,
                            isFeatured = true,
                        )
                        resolvedItems += PanelHomeSectionItem(
                            kind = PanelHomeItemKind.PLAYLIST,
                            id = pId,
                            title = pName,
                            subtitle = pDescription.ifBlank { "Playlist" },
                            coverUrl = pCover,
                            playlist = playlist,
                        )
                    }
                    // Catalog items are built directly from the body and are always featured; the
                    // artist falls back to the title.
                    PanelHomeItemKind.CATALOG -> {
                        val cId = body.optFlexibleId("id", "_id", "catalogId", "catalog_id", "slug") ?: continue
                        val cTitle = body.optNonBlankString("name", "title", "album") ?: continue
                        val cArtist = body.optNonBlankString("artist", "artistName", "artist_name", "author") ?: cTitle
                        val cCover = sanitizeRemoteUrl(
                            body.optNonBlankString(
                                "coverUrl",
                                "cover_url",
                                "artworkUrl",
                                "artwork_url",
                                "imageUrl",
                                "image_url",
                                "cover",
                                "thumbnailUrl",
                            ),
                        )
                        val catalog = PanelCatalogItem(
                            id = cId,
                            name = cTitle,
                            artist = cArtist,
                            coverUrl = cCover,
                            isFeatured = true,
                            trackCount = body.optIntFlexible("trackCount", "track_count", "tracksCount", "count"),
                        )
                        resolvedItems += PanelHomeSectionItem(
                            kind = PanelHomeItemKind.CATALOG,
                            id = cId,
                            title = cTitle,
                            subtitle = cArtist,
                            coverUrl = cCover,
                            catalog = catalog,
                        )
                    }
                    PanelHomeItemKind.RADIO -> {
                        val radio = parseSingleRadio(body) ?: continue
                        // Subtitle precedence: up to three artist names joined with commas, then
                        // the description, then the genre, then a fixed label.
                        val subtitleLabel = when {
                            radio.artists.isNotEmpty() -> radio.artists.take(3).joinToString(", ")
                            radio.description.isNotBlank() -> radio.description
                            radio.genre.isNotBlank() -> radio.genre
                            else -> "Rádio contínua"
                        }
                        resolvedItems += PanelHomeSectionItem(
                            kind = PanelHomeItemKind.RADIO,
                            id = radio.id,
                            title = radio.name,
                            subtitle = subtitleLabel,
                            coverUrl = radio.coverUrl,
                            radio = radio,
                        )
                    }
                    PanelHomeItemKind.LIVE_RADIO -> {
                        // The live-radio subtitle comes from the model's subtitleLabel.
                        val liveRadio = parseSingleLiveRadio(body) ?: continue
                        resolvedItems += PanelHomeSectionItem(
                            kind = PanelHomeItemKind.LIVE_RADIO,
                            id = liveRadio.id,
                            title = liveRadio.name,
                            subtitle = liveRadio.subtitleLabel,
                            coverUrl = liveRadio.coverUrl,
                            liveRadio = liveRadio,
                        )
                    }
                }
            }

            // Sections with no valid items are dropped. The section type is taken from its first
            // resolved item, not from the declared type. Example: a section typed playlists whose
            // first valid item is a track becomes a TRACK section.
            if (resolvedItems.isNotEmpty()) {
                sections += PanelHomeSection(
                    id = sectionId,
                    title = title,
                    subtitle = subtitle,
                    kind = resolvedItems.first().kind,
                    items = resolvedItems,
                )
            }
        }
        return sections
    }

    /**
     * Returns whole seconds, trying explicit seconds, then milliseconds, then an ambiguous
     * duration value; 0 when nothing positive is found. Example: durationMs 215500 gives 215.
     */
    private fun parseDurationSeconds(item: JSONObject): Long {
        val asSeconds = item.optLongFlexible(
            "durationSec",
            "duration_sec",
            "durationSeconds",
            "duration_seconds",
        )
        if (asSeconds > 0) return asSeconds

        val asMillis = item.optLongFlexible("durationMs", "duration_ms")
        if (asMillis > 0) return asMillis / 1000L

        // A bare "duration" above 10 hours is taken to be in milliseconds.
        val raw = item.optLongFlexible("duration")
        if (raw <= 0) return 0L
        // Example: duration 240 stays 240 seconds; duration 240000 exceeds 36000 and becomes 240.
        return if (raw > 36_000L) raw / 1000L else raw
    }

    /**
     * Mescla por id preservando o destaque quando qualquer uma das fontes o marcar.
     */
    private fun mergeCatalogLists(
        primary: List<PanelCatalogItem>,
        secondary: List<PanelCatalogItem>,
    ): List<PanelCatalogItem> {
        // An insertion-ordered map: primary entries keep their positions, secondary-only entries
        // are appended, and a shared id keeps the primary entry's position while taking the
        // secondary entry's values.
        val byId = LinkedHashMap<String, PanelCatalogItem>()
        primary.forEach { byId[it.id] = it }
        secondary.forEach { incoming ->
            val existing = byId[incoming.id]
            byId[incoming.id] = if (existing == null) {
                incoming
            } else {
                // The secondary entry's fields win, except that featured is OR-ed and a missing
                // cover is filled from the primary entry.
                incoming.copy(
                    isFeatured = existing.isFeatured || incoming.isFeatured,
                    coverUrl = incoming.coverUrl ?: existing.coverUrl,
                )
            }
        }
        return byId.values.toList()
    }

    private fun mergePlaylistLists(
        primary: List<PanelPlaylistItem>,
        secondary: List<PanelPlaylistItem>,
    ): List<PanelPlaylistItem> {
        // Same ordering rules as mergeCatalogLists.
        val byId = LinkedHashMap<String, PanelPlaylistItem>()
        primary.forEach { byId[it.id] = it }
        secondary.forEach { incoming ->
            val existing = byId[incoming.id]
            byId[incoming.id] = if (existing == null) {
                incoming
            } else {
                // Beyond the catalog rules, an empty track list or id list on the secondary entry
                // is filled from the primary entry.
                incoming.copy(
                    isFeatured = existing.isFeatured || incoming.isFeatured,
                    coverUrl = incoming.coverUrl ?: existing.coverUrl,
                    tracks = incoming.tracks.ifEmpty { existing.tracks },
                    trackIds = incoming.trackIds.ifEmpty { existing.trackIds },
                )
            }
        }
        return byId.values.toList()
    }

    /**
     * Accepts only https URLs (relative paths are resolved against [PANEL_ORIGIN]) whose host is not local or private.
     */
    fun sanitizeRemoteUrl(raw: String?): String? {
        // Null, empty or whitespace-only input gives null.
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null

        // Accepts only absolute https URLs, root-relative paths and four known relative prefixes;
        // http, other schemes and other relative paths give null. Example: uploads/a.jpg becomes
        // PANEL_ORIGIN/uploads/a.jpg, /x.png becomes PANEL_ORIGIN/x.png, and cdn/x.png gives null.
        val normalized = when {
            value.startsWith("https://", ignoreCase = true) -> value
            value.startsWith("/") -> "$PANEL_ORIGIN$value"
            value.startsWith("api/", ignoreCase = true) ||
                value.startsWith("uploads/", ignoreCase = true) ||
                value.startsWith("media/", ignoreCase = true) ||
                value.startsWith("storage/", ignoreCase = true) -> "$PANEL_ORIGIN/${value}"
            else -> return null
        }

        // Text that java.net.URI rejects, such as text with unescaped spaces, gives null.
        val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
        // The scheme is rechecked after parsing because the prefix test above only looked at the
        // text.
        if (uri.scheme?.lowercase() != "https") return null
        // A URI without a parsable host gives null.
        val host = uri.host?.lowercase()?.trim().orEmpty()
        if (host.isBlank()) return null
        if (isBlockedHost(host)) return null
        // Returned in ASCII form, with non-ASCII characters percent-encoded.
        return uri.toASCIIString()
    }

    /**
     * True for local names, loopback, the unspecified address, the private and link-local IPv4
     * ranges, and the link-local or unique-local IPv6 prefixes.
     */
    fun isBlockedHost(host: String): Boolean {
        // URI.getHost keeps the brackets around IPv6 literals, so they are stripped before
        // comparing.
        val normalized = host.lowercase().trim().trim('[', ']')
        if (normalized == "localhost" || normalized.endsWith(".localhost") || normalized.endsWith(".local")) {
            return true
        }
        if (normalized == "::1" || normalized == "0:0:0:0:0:0:0:1" || normalized == "0.0.0.0") {
            return true
        }
        // These prefix tests cover 127/8, 10/8, 192.168/16 and 169.254/16.
        val ipv4Blocked = listOf("127.", "10.", "192.168.", "169.254.")
        if (ipv4Blocked.any(normalized::startsWith)) return true
        val parts = normalized.split(".")
        if (parts.size == 4 && parts[0].toIntOrNull() == 172) {
            val second = parts[1].toIntOrNull() ?: -1
            if (second in 16..31) return true
        }
        val ipv6Local = listOf("fe80:", "fc", "fd")
        return normalized.contains(':') && ipv6Local.any(normalized::startsWith)
    }

    /**
     * Picks an audio MIME type from the format text, or from the stream URL's file extension when
     * the format is blank. Unrecognized hints default to audio/mpeg.
     */
    fun mapFormatToMimeType(format: String?, streamUrl: String): String {
        val normalized = format?.trim()?.lowercase().orEmpty()
        // A value that already starts with audio/ is returned as is, in lowercase.
        if (normalized.startsWith("audio/")) return normalized

        val hint = normalized.ifBlank {
            // The query string is cut off before taking the text after the last dot; a URL with no
            // dot gives an empty hint. Example: a URL ending in track.FLAC?sig=1 gives flac.
            streamUrl.substringBefore('?').substringAfterLast('.', "").lowercase()
        }

        // Substring tests run in this order and the first match wins. For example, format mp3
        // matches none and becomes audio/mpeg.
        return when {
            "flac" in hint -> "audio/flac"
            "wav" in hint -> "audio/wav"
            "m4a" in hint || "aac" in hint || "mp4" in hint -> "audio/mp4"
            "opus" in hint || "ogg" in hint || "oga" in hint -> "audio/ogg"
            else -> "audio/mpeg"
        }
    }

    /**
     * Compares dotted versions numerically and returns true only when the current version is
     * strictly lower than the minimum. Missing segments count as 0, and any run of non-digits
     * separates segments.
     */
    fun isVersionOlder(currentVersion: String, minVersion: String): Boolean {
        // Segments too large for Int are dropped by toIntOrNull, and text with no digits gives an
        // empty list.
        fun parts(v: String): List<Int> =
            v.split(Regex("[^0-9]+")).filter { it.isNotBlank() }.mapNotNull { it.toIntOrNull() }

        val current = parts(currentVersion)
        val minimum = parts(minVersion)
        // If either side has no numbers the answer is false, so an unparsable version never makes
        // this return true.
        if (current.isEmpty() || minimum.isEmpty()) return false
        // Example: 1.2.10 against 1.10 compares 2 with 10 at the second segment and returns true;
        // 2.0 against 2 is equal after padding and returns false.
        for (i in 0 until maxOf(current.size, minimum.size)) {
            val c = current.getOrElse(i) { 0 }
            val m = minimum.getOrElse(i) { 0 }
            if (c < m) return true
            if (c > m) return false
        }
        return false
    }

    /**
     * Reads an update-check reply; blank or unparsable text gives null. Each field is read from
     * the update object first and then from the payload.
     */
    fun parseAppUpdateResponse(rawJson: String): PanelAppUpdateInfo? {
        val trimmed = rawJson.trim()
        if (trimmed.isBlank()) return null
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        val payload = unwrapObject(root)
        // Uses the first of update, app, version or apk that holds an object, else the payload
        // itself.
        val updateObj = payload.optJSONObject("update")
            ?: payload.optJSONObject("app")
            ?: payload.optJSONObject("version")
            ?: payload.optJSONObject("apk")
            ?: payload
        // Booleans are OR-ed across both levels. The update URL is sanitized after the text is
        // chosen, so relative paths resolve against PANEL_ORIGIN.
        return PanelAppUpdateInfo(
            minVersion = updateObj.optNonBlankString("minVersion", "min_version", "minimumVersion", "minAppVersion")
                ?: payload.optNonBlankString("minVersion", "min_version", "minimumVersion", "minAppVersion"),
            currentVersion = updateObj.optNonBlankString(
                "currentVersion",
                "current_version",
                "latestVersion",
                "latest_version",
                "version",
                "latest",
                "versionName",
            ) ?: payload.optNonBlankString("currentVersion", "current_version", "latestVersion", "latest_version", "version"),
            forceUpdate = updateObj.optBooleanFlexible("forceUpdate", "force_update", "mandatory", "required") ||
                payload.optBooleanFlexible("forceUpdate", "force_update", "mandatory", "required"),
            updateAvailable = updateObj.optBooleanFlexible("updateAvailable", "update_available", "hasUpdate", "has_update", "available") ||
                payload.optBooleanFlexible("updateAvailable", "update_available", "hasUpdate", "has_update"),
            updateUrl = sanitizeRemoteUrl(
                updateObj.optNonBlankString("updateUrl", "update_url", "downloadUrl", "download_url", "apkUrl", "apk_url", "url")
                    ?: payload.optNonBlankString("updateUrl", "update_url", "downloadUrl", "download_url", "apkUrl", "apk_url", "url"),
            ),
            updateMessage = updateObj.optNonBlankString("updateMessage", "update_message", "message", "notes")
                ?: payload.optNonBlankString("updateMessage", "update_message", "message"),
            changelog = updateObj.optNonBlankString("changelog", "releaseNotes", "release_notes")
                ?: payload.optNonBlankString("changelog", "releaseNotes", "release_notes"),
        )
    }

    /**
     * Reads the user's synced library: liked ids per type, personal playlists, preferences, resume
     * state and history. Blank or unparsable text gives an empty snapshot.
     */
    fun parseCloudLibraryResponse(rawJson: String): CloudLibrarySnapshot {
        val trimmed = rawJson.trim()
        if (trimmed.isBlank()) return CloudLibrarySnapshot()
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return CloudLibrarySnapshot()
        // Unwraps library, then data, without the content-key check that unwrapObject applies.
        val payload = root.optJSONObject("library") ?: root.optJSONObject("data") ?: root
        // A positive revision on the payload wins; otherwise the root's value is used, which is 0
        // when absent.
        val revision = payload.optLongFlexible("revision", "rev", "libraryRevision", "library_revision")
            .takeIf { it > 0L }
            ?: root.optLongFlexible("revision", "rev", "libraryRevision", "library_revision")
        // Reported as not modified if either level says so.
        val unchanged = payload.optBooleanFlexible("unchanged", "notModified", "not_modified", "upToDate", "up_to_date") ||
            root.optBooleanFlexible("unchanged", "notModified", "not_modified", "upToDate", "up_to_date")

        // Collects ids from strings, numbers or objects in first-seen order, dropping duplicates
        // and blank or literal null strings.
        fun idsFromArray(array: JSONArray?): LinkedHashSet<String> {
            val set = linkedSetOf<String>()
            if (array == null) return set
            for (i in 0 until array.length()) {
                when (val raw = array.opt(i)) {
                    is String -> raw.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }?.let(set::add)
                    is Number -> set += raw.toString()
                    is JSONObject -> {
                        raw.optFlexibleId("targetId", "target_id", "itemId", "item_id", "id", "_id", "trackId", "key")
                            ?.takeIf { it.isNotBlank() }
                            ?.let(set::add)
                    }
                }
            }
            return set
        }

        val trackIds = linkedSetOf<String>()
        val liveRadioIds = linkedSetOf<String>()
        val radioIds = linkedSetOf<String>()
        val artistKeys = linkedSetOf<String>()
        val playlistIds = linkedSetOf<String>()
        val catalogIds = linkedSetOf<String>()

        // Likes can arrive in three layouts, and all are merged: flat arrays per type here, a
        // likes object grouped by type, and a likes array of typed entries. The sets keep the
        // first position of each id across all three.
        trackIds += idsFromArray(payload.optArrayFlexible("likedTrackIds", "liked_track_ids", "favoriteTrackIds"))
        liveRadioIds += idsFromArray(payload.optArrayFlexible("likedLiveRadioIds", "liked_live_radio_ids"))
        radioIds += idsFromArray(payload.optArrayFlexible("likedRadioIds", "liked_radio_ids"))
        artistKeys += idsFromArray(payload.optArrayFlexible("likedArtistKeys", "liked_artist_keys", "likedArtists"))
        playlistIds += idsFromArray(payload.optArrayFlexible("likedPlaylistIds", "liked_playlist_ids"))
        catalogIds += idsFromArray(payload.optArrayFlexible("likedCatalogIds", "liked_catalog_ids"))

        // likes is read as an object here and as an array below; only the layout the reply
        // actually uses contributes.
        val likesObj = payload.optJSONObject("likes") ?: root.optJSONObject("likes")
        if (likesObj != null) {
            trackIds += idsFromArray(likesObj.optArrayFlexible("track", "tracks"))
            liveRadioIds += idsFromArray(likesObj.optArrayFlexible("live_radio", "live_radios", "liveRadio", "liveRadios"))
            radioIds += idsFromArray(likesObj.optArrayFlexible("radio", "radios"))
            artistKeys += idsFromArray(likesObj.optArrayFlexible("artist", "artists"))
            playlistIds += idsFromArray(likesObj.optArrayFlexible("playlist", "playlists"))
            catalogIds += idsFromArray(likesObj.optArrayFlexible("catalog", "catalogs", "album", "albums"))
        }

        val likesArray = payload.optArrayFlexible("likes") ?: root.optArrayFlexible("likes")
        if (likesArray != null) {
            for (i in 0 until likesArray.length()) {
                val likeObj = likesArray.optJSONObject(i) ?: continue
                // Entries that have no type, or a type fromWire cannot map, are counted as track
                // likes.
                val targetType = CloudLikeTargetType.fromWire(
                    likeObj.optNonBlankString("targetType", "target_type", "type", "kind", "entityType"),
                ) ?: CloudLikeTargetType.TRACK
                // Entries without a usable id are skipped.
                val targetId = likeObj.optFlexibleId("targetId", "target_id", "itemId", "item_id", "id", "key")
                    ?.takeIf { it.isNotBlank() } ?: continue
                when (targetType) {
                    CloudLikeTargetType.TRACK -> trackIds += targetId
                    CloudLikeTargetType.LIVE_RADIO -> liveRadioIds += targetId
                    CloudLikeTargetType.RADIO -> radioIds += targetId
                    CloudLikeTargetType.ARTIST -> artistKeys += targetId
                    CloudLikeTargetType.PLAYLIST -> playlistIds += targetId
                    CloudLikeTargetType.CATALOG -> catalogIds += targetId
                }
            }
        }

        // Playlists missing an id or a name are dropped by parseSingleCloudPlaylist.
        val playlistsArray = payload.optArrayFlexible("playlists", "userPlaylists", "user_playlists", "personalPlaylists")
        val userPlaylists = buildList {
            if (playlistsArray != null) {
                for (i in 0 until playlistsArray.length()) {
                    val plObj = playlistsArray.optJSONObject(i) ?: continue
                    parseSingleCloudPlaylist(plObj)?.let(::add)
                }
            }
        }

        // Preferences stay null when none of these objects is present. Inside, most unset fields
        // are null rather than defaults, and the genres are an empty list.
        val prefsObj = payload.optJSONObject("preferences") ?: payload.optJSONObject("prefs") ?: payload.optJSONObject("settings")
        val preferences = prefsObj?.let {
            // Genres come from an array, or from a comma-separated string when there is no array.
            // Example: rock, jazz, gives rock and jazz.
            val genres = buildList {
                val arr = prefsObj.optArrayFlexible("favoriteGenres", "favorite_genres", "genres")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        arr.optString(i)?.trim()?.takeIf { s -> s.isNotBlank() && !s.equals("null", ignoreCase = true) }?.let(::add)
                    }
                } else {
                    prefsObj.optNonBlankString("favoriteGenres", "favorite_genres")?.split(",")?.map { g -> g.trim() }
                        ?.filter { g -> g.isNotBlank() }
                        ?.forEach(::add)
                }
            }
            // Null when the key is absent or holds JSON null, so callers can tell not set apart
            // from false.
            val shuffle = when {
                prefsObj.has("shuffle") && !prefsObj.isNull("shuffle") -> prefsObj.optBooleanFlexible("shuffle")
                prefsObj.has("shuffleEnabled") && !prefsObj.isNull("shuffleEnabled") -> prefsObj.optBooleanFlexible("shuffleEnabled")
                else -> null
            }
            // opt returns null for a missing key. A JSON null value matches neither branch below
            // and also gives null.
            val repeatRaw = prefsObj.opt("repeat") ?: prefsObj.opt("repeatMode")
            // Strings pass through in lowercase; numbers map 1 to one, 2 to all and anything else
            // to off.
            val repeat = when (repeatRaw) {
                is String -> repeatRaw.trim().lowercase().takeIf { s -> s.isNotBlank() && s != "null" }
                is Number -> when (repeatRaw.toInt()) {
                    1 -> "one"
                    2 -> "all"
                    else -> "off"
                }
                else -> null
            }
            // Volume may arrive as a 0..1 fraction or as a 1..100 percentage.
            val volume = when {
                // The two ranges share 1.0, which the first branch takes as full volume. Example:
                // 0.8 stays 0.8, 50 becomes 0.5, and 150 gives null.
                prefsObj.has("volume") && !prefsObj.isNull("volume") -> {
                    val v = prefsObj.optDoubleFlexible("volume")
                    when {
                        v in 0.0..1.0 -> v.toFloat()
                        v in 1.0..100.0 -> (v / 100.0).toFloat()
                        else -> null
                    }
                }
                else -> null
            }
            CloudLibraryPreferences(
                favoriteGenres = genres,
                shuffle = shuffle,
                repeat = repeat,
                volume = volume,
                audioQuality = prefsObj.optNonBlankString("audioQuality", "audio_quality", "quality"),
                equalizerPreset = prefsObj.optNonBlankString("equalizerPreset", "equalizer_preset", "eqPreset", "eq_preset"),
                crossfadeSec = if (prefsObj.has("crossfadeSec") || prefsObj.has("crossfade_sec") || prefsObj.has("crossfade")) {
                    // Clamped to 0..15 seconds, so 20 becomes 15. A present key holding unparsable
                    // text reads as 0.
                    prefsObj.optIntFlexible("crossfadeSec", "crossfade_sec", "crossfade").coerceIn(0, 15)
                } else {
                    null
                },
                autoplay = if (prefsObj.has("autoplay") && !prefsObj.isNull("autoplay")) {
                    prefsObj.optBooleanFlexible("autoplay")
                } else {
                    null
                },
            )
        }

        // The resume state may sit under any of these keys; the first object found is used.
        val playbackObj = payload.optJSONObject("playback")
            ?: payload.optJSONObject("continueWatching")
            ?: payload.optJSONObject("continue_watching")
            ?: payload.optJSONObject("resume")
            ?: payload.optJSONObject("playerState")
        val playback = playbackObj?.let { pb ->
            val mediaType = pb.optNonBlankString("mediaType", "media_type", "type", "kind") ?: "track"
            val trackId = pb.optFlexibleId("trackId", "track_id") ?: pb.optJSONObject("track")?.optFlexibleId("id", "_id", "trackId")
            val radioId = pb.optFlexibleId("radioId", "radio_id") ?: pb.optJSONObject("radio")?.optFlexibleId("id", "_id", "key", "radioId")
            val liveRadioId = pb.optFlexibleId("liveRadioId", "live_radio_id") ?: pb.optJSONObject("liveRadio")?.optFlexibleId("id", "_id", "liveRadioId")
            // Positive seconds win; otherwise milliseconds are divided by 1000, so positionMs
            // 90500 gives 90. The result is 0 when neither exists.
            val positionSec = pb.optLongFlexible("positionSec", "position_sec", "positionSeconds", "position").takeIf { it > 0L }
                ?: pb.optLongFlexible("positionMs", "position_ms").div(1000L)
            // Queue ids accept strings, numbers or objects and keep their order and duplicates.
            val queue = buildList {
                val queueArray = pb.optArrayFlexible("queue", "queueTrackIds", "queue_track_ids", "trackIds")
                if (queueArray != null) {
                    for (i in 0 until queueArray.length()) {
                        when (val qRaw = queueArray.opt(i)) {
                            is String -> qRaw.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }?.let(::add)
                            is Number -> add(qRaw.toString())
                            is JSONObject -> qRaw.optFlexibleId("trackId", "track_id", "id", "_id")?.let(::add)
                        }
                    }
                }
            }
            // The device id and name come from flat keys or from a nested device object.
            val device = pb.optJSONObject("device")
            val deviceId = pb.optNonBlankString("deviceId", "device_id")
                ?: device?.optNonBlankString("deviceId", "device_id", "id")
            val deviceName = pb.optNonBlankString("deviceName", "device_name", "device")
                ?: device?.optNonBlankString("deviceName", "device_name", "name", "model")
            // Milliseconds from a numeric key, else an ISO-style text parsed to UTC milliseconds,
            // else 0.
            val updatedAtMs = pb.optLongFlexible("updatedAtMs", "updated_at_ms", "timestamp")
                .takeIf { it > 0L }
                ?: parseIsoTimestampMs(pb.optNonBlankString("updatedAt", "updated_at", "savedAt"))
            // No resume state is produced unless there is something to resume: a track, radio or
            // live-radio id, or a non-empty queue.
            if (trackId != null || radioId != null || liveRadioId != null || queue.isNotEmpty()) {
                CloudPlaybackResumeState(
                    mediaType = mediaType,
                    trackId = trackId,
                    radioId = radioId,
                    liveRadioId = liveRadioId,
                    positionSec = positionSec.coerceAtLeast(0L),
                    queueTrackIds = queue,
                    deviceId = deviceId,
                    deviceName = deviceName,
                    updatedAtMs = updatedAtMs,
                )
            } else {
                null
            }
        }

        // Plain strings and numbers become track entries; objects carry their own type, title,
        // subtitle and play time. Order and duplicates are kept.
        val historyArray = payload.optArrayFlexible("history", "recentHistory", "recentlyPlayed", "recently_played")
        val history = buildList {
            if (historyArray != null) {
                for (i in 0 until historyArray.length()) {
                    when (val hRaw = historyArray.opt(i)) {
                        is String -> hRaw.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }?.let {
                            add(CloudLibraryHistoryEntry(mediaType = "track", targetId = it))
                        }
                        is Number -> add(CloudLibraryHistoryEntry(mediaType = "track", targetId = hRaw.toString()))
                        is JSONObject -> {
                            val mediaType = hRaw.optNonBlankString("mediaType", "media_type", "type", "kind") ?: "track"
                            // Objects without a usable id are skipped.
                            val targetId = hRaw.optFlexibleId("targetId", "target_id", "trackId", "track_id", "radioId", "liveRadioId", "id")
                            if (!targetId.isNullOrBlank()) {
                                add(
                                    CloudLibraryHistoryEntry(
                                        mediaType = mediaType,
                                        targetId = targetId,
                                        title = hRaw.optNonBlankString("title", "name"),
                                        subtitle = hRaw.optNonBlankString("artist", "subtitle"),
                                        playedAtMs = hRaw.optLongFlexible("playedAtMs", "played_at_ms").takeIf { it > 0L }
                                            ?: parseIsoTimestampMs(hRaw.optNonBlankString("playedAt", "played_at", "updatedAt")),
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }

        // The sets are turned into lists in first-seen order.
        return CloudLibrarySnapshot(
            revision = revision,
            unchanged = unchanged,
            likedTrackIds = trackIds.toList(),
            likedLiveRadioIds = liveRadioIds.toList(),
            likedRadioIds = radioIds.toList(),
            likedArtistKeys = artistKeys.toList(),
            likedPlaylistIds = playlistIds.toList(),
            likedCatalogIds = catalogIds.toList(),
            playlists = userPlaylists,
            preferences = preferences,
            playback = playback,
            history = history,
        )
    }

    /**
     * Reads a reply holding a single personal playlist, unwrapping playlist at the root, playlist
     * inside data, or data itself. Unparsable text gives null.
     */
    fun parseSingleCloudPlaylist(rawJson: String): CloudUserPlaylist? {
        val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
        val payload = root.optJSONObject("data")
        val obj = root.optJSONObject("playlist") ?: payload?.optJSONObject("playlist") ?: payload ?: root
        return parseSingleCloudPlaylist(obj)
    }

    /**
     * An id and a name are required. Track ids come from trackIds, or from a tracks array when
     * trackIds gives nothing. Duplicates are then removed, keeping first positions.
     */
    private fun parseSingleCloudPlaylist(plObj: JSONObject): CloudUserPlaylist? {
        val id = plObj.optFlexibleId("id", "_id", "playlistId", "playlist_id") ?: return null
        val name = plObj.optNonBlankString("name", "title") ?: return null
        val cover = sanitizeRemoteUrl(
            plObj.optNonBlankString("coverUrl", "cover_url", "artworkUrl", "artwork_url", "imageUrl"),
        )
        val trackIds = buildList {
            val trackIdsArray = plObj.optArrayFlexible("trackIds", "track_ids")
            if (trackIdsArray != null) {
                for (i in 0 until trackIdsArray.length()) {
                    when (val tRaw = trackIdsArray.opt(i)) {
                        is String -> tRaw.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }?.let(::add)
                        is Number -> add(tRaw.toString())
                        is JSONObject -> tRaw.optFlexibleId("trackId", "id", "_id")?.let(::add)
                    }
                }
            }
            // isEmpty refers to the list being built, so the tracks array is read only when
            // trackIds gave no ids.
            if (isEmpty()) {
                val tracksArray = plObj.optArrayFlexible("tracks", "items", "songs")
                if (tracksArray != null) {
                    for (i in 0 until tracksArray.length()) {
                        when (val tRaw = tracksArray.opt(i)) {
                            is String -> tRaw.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }?.let(::add)
                            is Number -> add(tRaw.toString())
                            is JSONObject -> tRaw.optFlexibleId("id", "_id", "trackId", "track_id")?.let(::add)
                        }
                    }
                }
            }
        }
        return CloudUserPlaylist(
            id = id,
            name = name,
            description = plObj.optNonBlankString("description", "desc", "subtitle").orEmpty(),
            coverUrl = cover,
            trackIds = trackIds.distinct(),
            updatedAt = plObj.optNonBlankString("updatedAt", "updated_at"),
        )
    }

    /**
     * Tries each pattern in turn, in UTC, and returns the first positive result, or 0 for blank or
     * unparsable text. A new SimpleDateFormat is created for every attempt, so no instance is
     * shared between calls.
     */
    private fun parseIsoTimestampMs(raw: String?): Long {
        val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return 0L
        // X accepts offsets such as Z or +03:00, the quoted Z pattern covers a literal Z, and the
        // last pattern treats text without an offset as UTC.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss",
        )
        for (pattern in patterns) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(value)?.time
            }.getOrNull()
            if (parsed != null && parsed > 0L) return parsed
        }
        return 0L
    }

    /**
     * Takes artist names from the first matching array, as strings or as objects with a name-like
     * key, deduplicated in order. When none are found, a comma-separated text is split instead.
     */
    private fun parseArtistList(item: JSONObject): List<String> {
        val artists = item.optArrayFlexible(
            "artists",
            "includedArtists",
            "included_artists",
            "topArtists",
            "top_artists",
            "artistNames",
            "artist_names",
        )
        val names = linkedSetOf<String>()
        if (artists != null) {
            for (i in 0 until artists.length()) {
                val value = artists.opt(i)
                when (value) {
                    is String -> value.trim().takeIf { it.isNotBlank() }?.let(names::add)
                    is JSONObject -> value.optNonBlankString("name", "artist", "artistName", "artist_name", "title")
                        ?.let(names::add)
                }
            }
        }
        if (names.isEmpty()) {
            val single = item.optNonBlankString("artistsSummary", "artists_summary", "artistsText", "artist")
            single?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }?.forEach(names::add)
        }
        return names.toList()
    }

    /**
     * Skips non-objects and entries without an id or a name.
     */
    private fun parseLiveRadioArray(array: JSONArray?): List<PanelLiveRadioItem> {
        if (array == null) return emptyList()
        val results = mutableListOf<PanelLiveRadioItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            parseSingleLiveRadio(item)?.let(results::add)
        }
        return results
    }

    /**
     * Each facet is named by the first matching key in nameKeys. A duplicate differing only in
     * letter case is dropped, keeping the first spelling, and string entries get count 0.
     */
    private fun parseLiveRadioFacetArray(array: JSONArray?, vararg nameKeys: String): List<PanelLiveRadioFacet> {
        if (array == null) return emptyList()
        val facets = mutableListOf<PanelLiveRadioFacet>()
        val seen = linkedSetOf<String>()
        for (i in 0 until array.length()) {
            val value = array.opt(i)
            when (value) {
                is JSONObject -> {
                    val name = value.optNonBlankString(*nameKeys) ?: continue
                    val count = value.optIntFlexible("count", "total")
                    if (seen.add(name.lowercase())) {
                        facets += PanelLiveRadioFacet(value = name, count = count)
                    }
                }
                is String -> {
                    val name = value.trim().takeIf { it.isNotBlank() } ?: continue
                    if (seen.add(name.lowercase())) {
                        facets += PanelLiveRadioFacet(value = name, count = 0)
                    }
                }
                else -> Unit
            }
        }
        return facets
    }

    /**
     * An id and a name are required, else null.
     */
    private fun parseSingleLiveRadio(item: JSONObject): PanelLiveRadioItem? {
        val id = item.optFlexibleId("id", "_id", "liveRadioId", "live_radio_id", "radioId", "slug") ?: return null
        val name = item.optNonBlankString("name", "title", "label") ?: return null
        // The default listen path is built from PANEL_ORIGIN and the id.
        val defaultProxy = "${PanelJsonParser.PANEL_ORIGIN}/api/apk/v1/live-radios/$id/listen"
        // An explicit proxy URL is used only if it survives sanitizing; otherwise the default path
        // is used.
        val proxyStreamUrl = sanitizeRemoteUrl(
            item.optNonBlankString("proxyStreamUrl", "proxy_stream_url", "relayUrl", "relay_url"),
        ) ?: defaultProxy
        // The playback URL falls back to the proxy URL, so streamUrl is never null. Status
        // defaults to online and proxyMode to auto.
        return PanelLiveRadioItem(
            id = id,
            name = name,
            genre = item.optNonBlankString("genre", "category", "style").orEmpty(),
            city = item.optNonBlankString("city", "cidade").orEmpty(),
            state = item.optNonBlankString("state", "uf", "estado").orEmpty(),
            frequency = item.optNonBlankString("frequency", "freq", "dial").orEmpty(),
            description = item.optNonBlankString("description", "subtitle").orEmpty(),
            coverUrl = sanitizeRemoteUrl(
                item.optNonBlankString(
                    "coverUrl",
                    "cover_url",
                    "artworkUrl",
                    "artwork_url",
                    "imageUrl",
                    "image_url",
                    "logoUrl",
                    "logo_url",
                    "cover",
                    "thumbnailUrl",
                ),
            ),
            streamUrl = sanitizeRemoteUrl(
                item.optNonBlankString("streamUrl", "stream_url", "audioUrl", "audio_url", "listenUrl", "listen_url"),
            ) ?: proxyStreamUrl,
            directStreamUrl = item.optNonBlankString("directStreamUrl", "direct_stream_url"),
            proxyStreamUrl = proxyStreamUrl,
            hlsStreamUrl = sanitizeRemoteUrl(item.optNonBlankString("hlsStreamUrl", "hls_stream_url")),
            backupStreamUrl = sanitizeRemoteUrl(
                item.optNonBlankString("backupStreamUrl", "backup_stream_url", "fallbackStreamUrl", "fallback_stream_url"),
            ),
            status = item.optNonBlankString("status").orEmpty().ifBlank { "online" },
            proxyMode = item.optNonBlankString("proxyMode", "proxy_mode").orEmpty().ifBlank { "auto" },
            usesHttpsProxy = item.optBooleanFlexible("usesHttpsProxy", "uses_https_proxy").takeIf {
                // takeIf on key presence turns an absent flag into null, which the elvis then
                // makes true, while an explicit false is kept. isLive below works the same way.
                item.has("usesHttpsProxy") || item.has("uses_https_proxy")
            } ?: true,
            isLive = item.optBooleanFlexible("isLive", "is_live").takeIf {
                item.has("isLive") || item.has("is_live")
            } ?: true,
            isHls = item.optBooleanFlexible("isHls", "is_hls"),
            featured = item.optBooleanFlexible("featured", "isFeatured", "is_featured"),
            plays = item.optLongFlexible("plays", "playCount", "play_count", "listeners"),
            updatedAt = item.optNonBlankString("updatedAt", "updated_at"),
        )
    }

    /**
     * The first usable value wins: a trimmed non-empty string other than null, or a number through
     * toString, so 12 gives 12. Booleans, objects and arrays are passed over and the next key is
     * tried.
     */
    private fun JSONObject.optFlexibleId(vararg keys: String): String? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            when (value) {
                is String -> value.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }?.let { return it }
                is Number -> return value.toString()
            }
        }
        return null
    }

    /**
     * Only string values count. A numeric value is skipped, so ids and counts must be read with
     * the other helpers.
     */
    private fun JSONObject.optNonBlankString(vararg keys: String): String? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            if (value is String) {
                val normalized = value.trim()
                if (normalized.isNotEmpty() && !normalized.equals("null", ignoreCase = true)) {
                    return normalized
                }
            }
        }
        return null
    }

    /**
     * Booleans decide, and so do numbers (non-zero after toInt is true, so 0.5 is false) and the
     * strings true, false, 1 or 0 in any letter case. Any other string moves on to the next key,
     * and the result is false when no key decides.
     */
    private fun JSONObject.optBooleanFlexible(vararg keys: String): Boolean {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            when (value) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                is String -> {
                    if (value.equals("true", ignoreCase = true) || value == "1") return true
                    if (value.equals("false", ignoreCase = true) || value == "0") return false
                }
            }
        }
        return false
    }

    /**
     * Numbers are truncated by toInt, and strings must be whole integers, so the text 12.5 is
     * skipped. Returns 0 when nothing matches, which is why callers test for positive values.
     */
    private fun JSONObject.optIntFlexible(vararg keys: String): Int {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            when (val value = opt(key)) {
                is Number -> return value.toInt()
                is String -> value.trim().toIntOrNull()?.let { return it }
            }
        }
        return 0
    }

    /**
     * Strings may carry R$ or BRL and use a decimal comma. Example: R$ 1.234,56 gives 1234.56,
     * 19,90 gives 19.9, and 1.234 on its own gives 1.234. Returns 0.0 when nothing parses.
     */
    private fun JSONObject.optDoubleFlexible(vararg keys: String): Double {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            when (val value = opt(key)) {
                is Number -> return value.toDouble()
                is String -> {
                    val normalized = value
                        .replace("R\$", "", ignoreCase = true)
                        .replace("BRL", "", ignoreCase = true)
                        .trim()
                    // With both separators present, '.' is the thousands separator and ',' the decimal one.
                    val parsed = normalized
                        .let { raw ->
                            if (raw.contains(',') && raw.contains('.')) {
                                raw.replace(".", "").replace(',', '.')
                            } else {
                                raw.replace(',', '.')
                            }
                        }
                        .toDoubleOrNull()
                    if (parsed != null) return parsed
                }
            }
        }
        return 0.0
    }

    /**
     * Returns the value of the first key that holds an array; keys holding other types are passed
     * over.
     */
    private fun JSONObject.optArrayFlexible(vararg keys: String): JSONArray? {
        for (key in keys) {
            optJSONArray(key)?.let { return it }
        }
        return null
    }

    /**
     * Strings are parsed as doubles and truncated, so 3.9 gives 3 and 1e3 gives 1000. Returns 0
     * when nothing matches.
     */
    private fun JSONObject.optLongFlexible(vararg keys: String): Long {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            when (val value = opt(key)) {
                is Number -> return value.toLong()
                is String -> value.trim().toDoubleOrNull()?.let { return it.toLong() }
            }
        }
        return 0L
    }
}
