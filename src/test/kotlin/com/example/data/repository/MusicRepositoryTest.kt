/*
 * Tests MusicRepository wired to the local database, the panel source and API from PanelGraph, an
 * OfflineVaultManager with a fixed AES key and a CloudLibrarySyncManager, all against the panel
 * server. Most tests start with a catalogue sync so that local ids such as panel:1 exist. They
 * then check what the repository publishes and, through cloudLibrary, what the panel itself
 * stored. The radio stream test bypasses the repository and drives fetchRadioStream with a proxy
 * API that answers each method with a chosen status.
 */
package com.example.data.repository

import com.example.data.local.UpMusicDatabase
import com.example.data.offline.DownloadTrackOutcome
import com.example.data.offline.OfflineVaultManager
import com.example.data.offline.VaultMasterKeyProvider
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.LiveRadioSortOption
import com.example.data.panel.PanelGraph
import com.example.data.panel.PanelJsonParser
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.UpMusicPanelApi
import com.example.data.panel.fetchRadioStream
import java.lang.reflect.Proxy
import java.io.File
import java.util.UUID
import javax.crypto.KeyGenerator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

/**
 * MusicRepository built from the same objects, the same way, as AppContainer builds it (AppContainer
 * itself still needs the playback classes of a later step), against the stand-in panel, with a
 * session token saved. The vault gets a plain AES key: Robolectric has no AndroidKeyStore.
 */
@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val token = "tok-" + UUID.randomUUID()
    /**
     * Property initializers run in declaration order, so the token is stored before the graph and
     * its session manager are created.
     */
    init { PanelGraph.saveSessionToken(app, token) }
    private val graph = PanelGraph(app)
    private val db = UpMusicDatabase.create(app)
    private val dao = db.upMusicDao()
    private val keys = object : VaultMasterKeyProvider {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        override fun getOrCreateMasterKey() = key
    }
    private val vault = OfflineVaultManager(context = app, okHttpProvider = { graph.client }, masterKeyProvider = keys)
    private val cloud = CloudLibrarySyncManager(context = app, dao = dao, apiProvider = { graph.api }, sessionManager = graph.session)
    private val repository = MusicRepository(app, dao, graph.source, vault, cloud)

    /**
     * Reads the library straight from the panel with the saved token, independent of any state the
     * repository or sync manager holds.
     */
    private suspend fun cloudLibrary() =
        PanelJsonParser.parseCloudLibraryResponse(graph.api.getClientLibrary("Bearer $token", null).body()!!.string())

    /**
     * Each test builds its own database, which is closed after that test.
     */
    @After
    fun close() = db.close()

    @Test
    fun catalogueSyncFillsTheDatabaseSkipsAnUnchangedRevisionAndPurgesDroppedTracks() = runBlocking {
        val first = repository.syncPanelCatalog(forceRefresh = false)
        // The three counts are tracks, catalogues and playlists.
        assertEquals(listOf(32, 8, 3), listOf(first.trackCount, first.catalogCount, first.playlistCount))
        assertTrue(first.revision == "7" && first.updateAvailable)
        assertEquals(32, repository.trackCount.first())
        // Changes only a full sync would undo: a renamed track and a panel track the panel does not list.
        val one = dao.getTrackById("panel:1")!!
        // With the revision unchanged, the next sync is skipped, so the extra track stays, giving
        // 33, and the rename survives.
        dao.upsertPreservingUserState(listOf(one.copy(title = "Renamed"), one.copy(id = "panel:999")))
        assertEquals(33, repository.syncPanelCatalog(forceRefresh = false).trackCount)
        assertEquals("Renamed", dao.getTrackById("panel:1")!!.title)
        // The stand-in's revision is fixed, so the stored one is made older, as after a panel change.
        app.getSharedPreferences("upmusic_prefs", 0).edit().putString("last_panel_revision", "6").commit()
        repository.syncPanelCatalog(forceRefresh = false)
        assertNull(dao.getTrackById("panel:999"))
        assertEquals("Onda Clara", dao.getTrackById("panel:1")!!.title)
        assertEquals(32, repository.trackCount.first())
        assertEquals(listOf(5, 5, 6), repository.playlistSummaries.first().map { it.trackCount }.sorted())
    }

    @Test
    fun homeContentIsPublishedAndCachedForTheNextStart() = runBlocking {
        repository.refreshHomeFeed()
        assertEquals(4, repository.panelHomeFeed.value.homeSections.size)
        repository.refreshRadios()
        assertTrue(repository.panelRadios.value.any { it.key == "genre:mpb" })
        repository.refreshLiveRadios()
        val defaultList = repository.panelLiveRadios.value
        assertEquals(43, repository.panelLiveRadiosTotalCount.value)
        // A filtered page leaves the published default list as it was.
        repository.fetchLiveRadiosPage(limit = 1, state = "BA", sort = LiveRadioSortOption.POPULAR)
        assertEquals(defaultList, repository.panelLiveRadios.value)
        assertTrue(repository.panelLiveRadioStates.value.any { it.value == "SP" })
        repository.refreshPlansCatalog()
        assertEquals(listOf("mensal", "trimestral", "anual"), repository.panelPlans.value.map { it.id })
        // A plan id absent from the loaded plans yields a failed Result rather than a thrown
        // exception.
        assertTrue(repository.createPlanCheckout("gratis", PlanPaymentMethod.PIX, null).isFailure)

        // A second repository starts with the same values, read from the cache the first one
        // wrote.
        val next = MusicRepository(app, dao, graph.source, vault, cloud)
        assertEquals(repository.panelHomeFeed.value, next.panelHomeFeed.value)
        assertEquals(repository.panelRadios.value, next.panelRadios.value)
        assertEquals(defaultList, next.panelLiveRadios.value)
        assertEquals(repository.panelPlans.value, next.panelPlans.value)
    }

    @Test
    fun libraryFlowsAndSearch() = runBlocking {
        repository.syncPanelCatalog(forceRefresh = false)
        assertEquals(32, repository.allTracks.first().size)
        assertEquals(8, repository.homeAlbums.first().size)
        assertEquals(4, repository.observeAlbumTracks("Maré Alta").first().size)
        // Search trims the query and ignores case; a blank query returns nothing.
        assertEquals(listOf("Farol de Agosto", "Farol Digital"), repository.searchTracksSnapshot("  farol ").map { it.title })
        assertTrue(repository.searchTracksSnapshot("   ").isEmpty())
        assertEquals(8, repository.getTracksByArtist("Aurora Sul").size)
        // Duplicate ids collapse, and the unknown id x is left out of the map.
        assertEquals(setOf("panel:1", "panel:2"), repository.getTracksByIds(listOf("panel:1", "panel:2", "panel:1", "x")).keys)
        val playlist = repository.playlistsWithTracks.first().first { it.playlist.name == "Rock de Estrada" }
        // Order follows the playlist's stored positions, not the numeric order of the ids.
        assertEquals(listOf("panel:17", "panel:18", "panel:21", "panel:23", "panel:19"),
            repository.observeOrderedPlaylistTracks(playlist.playlist.id).first().map { it.id })
    }

    @Test
    fun favouritesReachTheCloudUnderTheRemoteIdAndPlaysAreCounted() = runBlocking {
        repository.syncPanelCatalog(forceRefresh = false)
        repository.toggleFavorite("panel:1", currentFavorite = false)
        assertEquals(listOf("panel:1"), repository.favoriteTracks.first().map { it.id })
        // The favourite reaches the panel as 1, the id without the local prefix.
        assertEquals(listOf("1"), cloudLibrary().likedTrackIds)
        assertEquals(setOf("1"), repository.cloudLikesState.value.trackIds)
        repository.toggleFavorite("panel:1", currentFavorite = true)
        assertEquals(0, repository.favoriteCount.first())
        assertTrue(cloudLibrary().likedTrackIds.isEmpty())

        // Panel tracks arrive with the panel's play counts; local plays add to them.
        val plays = repository.totalTrackPlays.first()
        // Tracks keep the panel's play counts and each local play adds one. The track still
        // appears once in recently played however often it is played.
        repository.recordPlay("panel:2")
        repository.recordPlay("panel:2")
        assertEquals("panel:2", repository.recentlyPlayed.first().single().id)
        assertEquals(plays + 2, repository.totalTrackPlays.first())
    }

    @Test
    fun personalPlaylistChangesReachTheCloud() = runBlocking {
        repository.syncPanelCatalog(forceRefresh = false)
        val id = repository.createPlaylist(" Road Trip ", "BR-101")
        // Personal playlists get a remote id with the cloud_pl: prefix.
        assertTrue(dao.getPlaylistById(id)!!.remoteId!!.startsWith("cloud_pl:"))
        repository.renameOrUpdatePlaylist(id, "Road Trip 2", "BR-116")
        repository.addTrackToPlaylist(id, "panel:1")
        repository.addTrackToPlaylist(id, "panel:2")
        // The panel holds the latest name and description, with the track ids in the order they
        // were added.
        assertEquals(Triple("Road Trip 2", "BR-116", listOf("1", "2")), cloudLibrary().playlists.single().let { Triple(it.name, it.description, it.trackIds) })
        repository.removeTrackFromPlaylist(id, "panel:1")
        assertEquals(listOf("2"), cloudLibrary().playlists.single().trackIds)
        assertEquals(listOf("panel:2"), repository.observeOrderedPlaylistTracks(id).first().map { it.id })
        repository.deletePlaylist(id)
        assertTrue(cloudLibrary().playlists.isEmpty())
        assertNull(dao.getPlaylistById(id))
    }

    @Test
    fun offlineDownloadsAreStoredRemovedClearedAndReconciled() = runBlocking {
        repository.syncPanelCatalog(forceRefresh = false)
        val (a, b, c) = listOf("panel:1", "panel:2", "panel:3").map { dao.getTrackById(it)!! }
        val stored = (repository.downloadTrackForOffline(a) as DownloadTrackOutcome.Success).entry
        repository.downloadTrackForOffline(b)
        // The vault file name is recorded on the track row.
        assertEquals(stored.fileName, dao.getTrackById("panel:1")!!.localVaultFile)
        assertEquals(setOf("panel:1", "panel:2"), repository.downloadedTrackIds.value)
        assertEquals(2, repository.downloadedCount.first())

        // One vault file is deleted behind the repository's back; reconciling then drops that
        // track from the downloads.
        File(File(app.noBackupFilesDir, ".upmusic_offline_vault"), stored.fileName).delete()
        repository.reconcileOfflineVault()
        assertEquals(listOf("panel:2"), repository.downloadedTracks.first().map { it.id })
        // Removing and clearing downloads return the number of bytes freed.
        assertTrue(repository.removeOfflineDownload("panel:2") > 0)
        assertEquals(0, repository.downloadedCount.first())

        repository.downloadTrackForOffline(c)
        assertTrue(repository.clearAllOfflineDownloads() > 0)
        assertTrue(repository.downloadedTrackIds.value.isEmpty() && repository.downloadedTracks.first().isEmpty())
    }

    /** The stream request's own rules, on an API that answers as each case needs. */
    @Test
    fun radioStreamSendsTheLastUniqueExclusionsAndTriesTheAliasOnceOn404() = runBlocking {
        val calls = mutableListOf<List<Any?>>()
        fun api(primary: Int, alias: Int, body: String = "") = Proxy.newProxyInstance(
            UpMusicPanelApi::class.java.classLoader, arrayOf(UpMusicPanelApi::class.java),
        ) { _, method, args ->
            calls += listOf(method.name) + args.take(3)
            // Every method other than getRadioStream, that is the alias, answers with the alias
            // status.
            val code = if (method.name == "getRadioStream") primary else alias
            if (code == 200) Response.success(body.toResponseBody()) else Response.error(code, "".toResponseBody())
        } as UpMusicPanelApi
        // Trimmed, blank and repeated ids left out, then the last 120 of the 131 left.
        val exclusions = listOf(" 0 ", "") + (1..130).map { "$it" } + "0"
        val tracks = """[{"id":"7","title":"Onda Clara","streamUrl":"https://panel.example/media/tracks/7.wav"}]"""
        // A 404 from getRadioStream sends the same request once to getRadioStreamAlias. A repeated
        // id keeps its first place, so the trailing 0 is dropped and the last 120 are 11 to 130.
        // The requested 250 is capped at 100.
        val result = fetchRadioStream(api(404, 200, tracks), exclusions, "mix", 250)
        assertEquals(listOf("7"), result.tracks.map { it.id })
        val sent = (11..130).joinToString(",")
        assertEquals(listOf(listOf("getRadioStream", "mix", 100, sent), listOf("getRadioStreamAlias", "mix", 100, sent)), calls)

        calls.clear()
        // A blank body yields no tracks, a count of 0 is raised to 1, and an empty exclusion list
        // is sent as null.
        assertTrue(fetchRadioStream(api(200, 200, " "), emptyList(), "mix", 0).tracks.isEmpty())
        assertEquals(listOf(listOf("getRadioStream", "mix", 1, null)), calls)
        // A 405 also falls through to the alias, and the alias's 500 is the error thrown.
        val failed = runCatching { fetchRadioStream(api(405, 500), emptyList(), "mix", 5) }.exceptionOrNull()
        assertEquals(500, (failed as HttpException).code())
    }

    @Test
    fun artistProfileIsFetchedOnceThenServedFromTheCache() = runBlocking {
        // The artist name is trimmed and matched regardless of case, so the later lookups return
        // the same cached object; forceRefresh fetches a new one.
        val profile = repository.fetchArtistProfileOnDemand(" aurora sul ")!!
        assertEquals(8, profile.tracks.size)
        assertSame(profile, repository.fetchArtistProfileOnDemand("Aurora Sul"))
        assertSame(profile, repository.getCachedArtistProfile("AURORA SUL"))
        assertNotSame(profile, repository.fetchArtistProfileOnDemand("Aurora Sul", forceRefresh = true))
    }

    companion object {
        /**
         * Blocks before the tests until the panel server accepts connections.
         */
        @JvmStatic
        @BeforeClass
        fun standIn() = PanelGraph.awaitStandIn()
    }
}
