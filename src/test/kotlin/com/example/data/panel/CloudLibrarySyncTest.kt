/*
 * Drives CloudLibrarySyncManager against the panel server through likes, personal playlists,
 * preferences, playback resume and history. It then wipes local state and checks that one sync
 * restores everything into the database and the callbacks. The manager reaches the API through a
 * lambda that reads the local api variable. That lets the test later swap in a proxy that fails
 * every like call and makes a like while a sync batch is in flight.
 */
package com.example.data.panel

import com.example.data.local.PlaylistEntity
import com.example.data.local.UpMusicDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.UUID

/** CloudLibrarySyncManager against the stand-in panel, with a session token already saved. */
@RunWith(RobolectricTestRunner::class)
class CloudLibrarySyncTest {
    @Test
    fun libraryChangesReachThePanelAndSyncBringsThemBackIntoTheDatabase() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The token is saved before PanelGraph and its session manager exist, so every panel call
        // carries it.
        PanelGraph.saveSessionToken(app, "tok-" + UUID.randomUUID())
        val graph = PanelGraph(app)
        val db = UpMusicDatabase.create(app)
        val dao = db.upMusicDao()
        // Storing the published catalogue makes the local ids used below exist in the database.
        dao.upsertPreservingUserState(graph.source.fetchPublishedCatalog().tracks)
        var api = graph.api
        val cloud = CloudLibrarySyncManager(context = app, dao = dao, apiProvider = { api }, sessionManager = graph.session)
        var preferences: CloudLibraryPreferences? = null
        var resume: CloudPlaybackResumeState? = null
        cloud.setSyncCallbacks(onPreferences = { preferences = it }, onPlaybackResume = { resume = it })

        cloud.toggleLike(CloudLikeTargetType.TRACK, "panel:1", true)
        cloud.toggleLike(CloudLikeTargetType.TRACK, "panel:3", true)
        cloud.toggleLike(CloudLikeTargetType.TRACK, "panel:3", false)
        // Cloud likes use the panel id without the local prefix, so panel:1 becomes 1. panel:3,
        // liked then unliked, is absent, and the local favourite flag matches.
        assertEquals(setOf("1"), cloud.cloudLikes.value.trackIds)
        assertEquals(listOf("panel:1"), dao.getFavoriteTrackIdsSnapshot())

        val road = dao.insertPlaylist(PlaylistEntity(name = "Road Trip"))
        cloud.createPersonalPlaylist(road, "Road Trip", localTrackIds = listOf("panel:1", "panel:2"))
        // createPersonalPlaylist writes the remote id back onto the local playlist row.
        val remoteId = dao.getPlaylistById(road)!!.remoteId!!
        assertTrue(remoteId.startsWith(CloudLibrarySyncManager.CLOUD_PLAYLIST_PREFIX))
        cloud.updatePersonalPlaylist(road, remoteId, "Road Trip 2", "BR-101", listOf("panel:2", "panel:1", "panel:4"))
        val temp = dao.insertPlaylist(PlaylistEntity(name = "Temp"))
        cloud.createPersonalPlaylist(temp, "Temp")
        val tempRemote = dao.getPlaylistById(temp)!!.remoteId
        dao.deletePlaylist(temp)
        // The playlist is deleted locally first, then on the panel by the remote id read
        // beforehand.
        cloud.deletePersonalPlaylist(tempRemote)

        cloud.pushPreferences(CloudLibraryPreferences(favoriteGenres = listOf("MPB"), shuffle = true, volume = 0.8f))
        cloud.pushPlaybackResume("track", "panel:2", positionSec = 42, queueTrackIds = listOf("panel:2", "panel:4"), force = true)
        cloud.recordHistory("track", "panel:2", "Farol de Agosto", "Aurora Sul")

        // Forget everything locally; the sync must bring it back from the panel.
        cloud.clearOnLogout()
        dao.setFavorite("panel:1", false)
        val snapshot = cloud.syncLibrary()!!

        assertEquals(listOf("1"), snapshot.likedTrackIds)
        assertEquals(listOf("panel:1"), dao.getFavoriteTrackIdsSnapshot())
        val playlist = dao.getAllPlaylistsWithTracksSnapshot().single()
        assertEquals(Triple("Road Trip 2", "BR-101", remoteId), Triple(playlist.playlist.name, playlist.playlist.description, playlist.playlist.remoteId))
        // Track order is the order sent in the update, not the order of insertion.
        assertEquals(listOf("panel:2", "panel:1", "panel:4"), dao.observeOrderedPlaylistTracks(playlist.playlist.id).first().map { it.id })
        assertEquals(listOf("MPB") to true, preferences?.favoriteGenres to preferences?.shuffle)
        // Resume state and history also carry ids without the local prefix.
        assertEquals(Triple("2", 42L, listOf("2", "4")), Triple(resume?.trackId, resume?.positionSec, resume?.queueTrackIds))
        assertEquals("2" to "Farol de Agosto", snapshot.history.first().targetId to snapshot.history.first().title)
        assertEquals(snapshot.revision, cloud.lastSyncRevision.value)

        // A like whose call fails while a batch is in flight is queued, and the next batch sends it.
        var likeDuringBatch = true
        // Every like call throws. The first syncClientLibrary call also makes a like before
        // forwarding; that like hits the failing call and is queued. All calls that don't throw
        // are forwarded to the real API by reflection.
        api = Proxy.newProxyInstance(UpMusicPanelApi::class.java.classLoader, arrayOf(UpMusicPanelApi::class.java)) { _, method, args ->
            if (method.name == "toggleLibraryLike") throw IOException("offline")
            if (method.name == "syncClientLibrary" && likeDuringBatch) {
                likeDuringBatch = false
                runBlocking { cloud.toggleLike(CloudLikeTargetType.TRACK, "panel:5", true) }
            }
            method.invoke(graph.api, *args)
        } as UpMusicPanelApi
        // The forced sync is the batch in flight; the plain sync after it is the one that must
        // send the queued like.
        cloud.syncLibrary(forceFull = true)
        cloud.syncLibrary()
        assertEquals(setOf("1", "5"), cloud.cloudLikes.value.trackIds)
        db.close()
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
