/*
 * Runs the playback service under Robolectric through PlaybackHarness and exercises three things:
 * the Android Auto browse tree, search, playback and favourite command through a real
 * MediaBrowser; the home-screen widget's text and buttons as playback state changes; and the Auto
 * id and HLS mime helpers directly. Every harness is made through harness(), which records it so
 * stopServices can destroy its service after each test. Waiting is done with the harness's polling
 * until, and future results with await, which polls isDone before calling get. The panel must be
 * up before any test runs, which standIn ensures once per class.
 */
package com.example.playback

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.example.R
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientProfile
import com.example.widget.UpMusicWidgetProvider
import com.example.widget.UpMusicWidgetUpdater
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The playback service's Android Auto library and the home-screen widget, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class AutoAndWidgetTest {
    /**
     * Collects every harness a test builds, so stopServices can destroy each service even when an
     * assertion fails midway.
     */
    private val harnesses = mutableListOf<PlaybackHarness>()
    private fun harness(sessionToken: String? = null) = PlaybackHarness(sessionToken).also { harnesses += it }
    /**
     * Polls isDone through until before calling get, so get only runs once the result is already
     * there.
     */
    private fun <T> PlaybackHarness.await(future: Future<T>): T = until { future.isDone }.let { future.get() }
    /**
     * Reads the media ids of the player's whole timeline in order, for comparison with the
     * controller's queue.
     */
    private fun PlaybackHarness.ids() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    /** The stand-in panel refuses every sign-in, so the test puts the session where a login leaves it. */
    private fun PlaybackHarness.signedIn() {
        authState.value = ClientAuthState.Active(PanelClientProfile())
    }

    @Test
    fun autoBrowsesSearchesAndPlaysAChosenItemAndTheFavouriteButtonTogglesTheTrack() {
        // Only this test in the class passes a session token, and its last step depends on the
        // panel refusing that session.
        val h = harness(sessionToken = "tok-" + UUID.randomUUID())
        val repository = h.container.musicRepository
        // Seeds panel:1, 2, 3 and 5. The block below then favourites 1 and 2 (toggle from false),
        // downloads 5 and puts 3 in a new playlist, and these feed the tabs asserted later.
        h.catalogue(1, 2, 3, 5)
        val playlistId = runBlocking {
            repository.toggleFavorite("panel:1", false)
            repository.toggleFavorite("panel:2", false)
            repository.downloadTrackForOffline(repository.getTracksByIds(listOf("panel:5")).getValue("panel:5"))
            repository.createPlaylist("Estrada").also { repository.addTrackToPlaylist(it, "panel:3") }
        }
        // Signed in before the browser connects: once access is refused, the library answers
        // browsing with an auth-expired error instead of children (see the end of the test).
        h.signedIn()
        // Reading the controller builds it before the browser connects; its state is checked
        // against the player later.
        h.controller
        val token = SessionToken(h.app, ComponentName(h.app, UpMusicPlaybackService::class.java))
        val browser = h.await(MediaBrowser.Builder(h.app, token).buildAsync())
        // Reads the first page of up to 100 children and keeps only their ids; the !! fails the
        // test if the result carries no value.
        fun children(parentId: String) = h.await(browser.getChildren(parentId, 0, 100, null)).value!!.map { it.mediaId }

        assertEquals(AndroidAutoMediaLibrary.ROOT_ID, h.await(browser.getLibraryRoot(null)).value!!.mediaId)
        // The root lists exactly these four tabs, in this order.
        assertEquals(listOf("auto_tab_recents", "auto_tab_playlists", "auto_tab_favorites", "auto_tab_radios"), children(AndroidAutoMediaLibrary.ROOT_ID))
        assertTrue("auto_playlist|$playlistId" in children("auto_tab_playlists"))
        // A playlist's children embed their origin between the bars, as "playlist:<id>", in the
        // form buildAutoTrackId produces.
        assertEquals(listOf("auto_track|playlist:$playlistId|panel:3"), children("auto_playlist|$playlistId"))
        // Compared as a set: the favourites tab holds one shuffle entry plus one entry per
        // favourite track, and the order is not checked.
        assertEquals(setOf("auto_shuffle|favorites", "auto_track|favorites|panel:1", "auto_track|favorites|panel:2"), children("auto_tab_favorites").toSet())
        // The downloads folder is not among the root tabs, yet it can still be browsed by its id.
        assertEquals(listOf("auto_track|downloads|panel:5"), children("auto_folder_downloads"))
        val radios = children("auto_tab_radios")
        assertTrue("auto_live_radio|lr1" in radios && radios.any { it.startsWith("auto_radio|") })
        // Accents are stripped on both sides: "sao paulo" finds the station in São Paulo.
        assertEquals(LibraryResult.RESULT_SUCCESS, h.await(browser.search("sao paulo", null)).resultCode)
        // getSearchResult reads the results of the search started just above, first 50 items.
        assertTrue("auto_live_radio|lr3" in h.await(browser.getSearchResult("sao paulo", 0, 50, null)).value!!.map { it.mediaId })

        // A live radio chosen in the car plays, reaches the controller and is written to the cloud history.
        browser.setMediaItem(MediaItem.Builder().setMediaId("auto_live_radio|lr1").build())
        browser.prepare()
        browser.play()
        // Waits for both sides: the player must be playing and the controller's state must show
        // the same live radio.
        h.until(advanceMs = 10) { h.player.isPlaying && h.controller.state.value.activeLiveRadio?.id == "lr1" }
        // The Auto id is turned into the player's own id, "live_radio:lr1", so the auto_ prefix
        // never reaches the player.
        assertEquals("live_radio:lr1", h.player.currentMediaItem?.mediaId)
        val history = runBlocking { h.container.cloudLibrarySyncManager.syncLibrary() }!!.history
        assertEquals(listOf("lr1"), history.filter { it.mediaType == "live_radio" }.map { it.targetId })

        // A favourite chosen from its tab plays in the favourites queue; the button unlikes it.
        browser.setMediaItem(MediaItem.Builder().setMediaId("auto_track|favorites|panel:2").build())
        // No prepare or play is needed here: the player is already playing the radio, and
        // replacing the item keeps it playing.
        h.until(advanceMs = 10) { h.player.currentMediaItem?.mediaId == "panel:2" && h.controller.state.value.currentTrack?.id == "panel:2" }
        // As a set: the queue holds exactly the two favourites.
        assertEquals(setOf("panel:1", "panel:2"), h.ids().toSet())
        assertEquals(h.ids(), h.controller.state.value.queue.map { it.id })
        // The layout holds a single button, and its label follows whether the current track is a
        // favourite.
        h.until { browser.customLayout.singleOrNull()?.displayName == h.app.getString(R.string.auto_action_unfavorite) }
        val toggle = SessionCommand(UpMusicPlaybackService.ACTION_TOGGLE_FAVORITE, Bundle.EMPTY)
        assertEquals(SessionResult.RESULT_SUCCESS, h.await(browser.sendCustomCommand(toggle, Bundle.EMPTY)).resultCode)
        assertFalse(runBlocking { repository.getTracksByIds(listOf("panel:2")) }.getValue("panel:2").isFavorite)
        h.until { browser.customLayout.singleOrNull()?.displayName == h.app.getString(R.string.auto_action_favorite) }

        // The panel refuses the session at the play's heartbeat; from then on the car is asked to sign in.
        h.until(advanceMs = 10) { !h.container.panelClientSessionManager.isAccessAllowed() }
        // The same root request that listed four tabs earlier now fails.
        val refused = h.await(browser.getChildren(AndroidAutoMediaLibrary.ROOT_ID, 0, 100, null))
        assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED, refused.resultCode)
        browser.release()
    }

    @Test
    fun aPlayingTrackFillsTheWidgetAndItsButtonsDriveTheController() {
        val h = harness()
        // The Robolectric shadow creates a real widget instance, so its inflated RemoteViews can
        // be read and clicked.
        val widgets = shadowOf(AppWidgetManager.getInstance(h.app))
        val id = widgets.createWidget(UpMusicWidgetProvider::class.java, R.layout.widget_up_music)
        // Re-reads getViewFor on each call, so every check sees the latest RemoteViews update.
        fun view(viewId: Int): View = widgets.getViewFor(id).findViewById<View>(viewId)!!
        fun text(viewId: Int) = (view(viewId) as TextView).text.toString()
        assertEquals(h.app.getString(R.string.widget_idle_title), text(R.id.widget_title))

        val tracks = h.catalogue(1, 2, 3)
        // A cover still loading when a track without one is pushed must not redraw the older track.
        val png = URL(tracks[0].artworkPath).readBytes()
        val release = CountDownLatch(1)
        // Port 0 picks a free port; the backlog of 1 and the loopback address leave room for the
        // single widget request.
        val slowHost = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Reads the request headers up to the blank line, holds the reply until the latch opens,
        // then sends the PNG. runCatching swallows the failure if the socket is closed with no
        // connection made.
        thread(isDaemon = true) {
            runCatching {
                slowHost.accept().use { s ->
                    s.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count()
                    release.await()
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray() + png)
                }
            }
        }
        // Pushes a track whose cover hangs on the slow host, then at once a track with no cover.
        // Only after both does the latch release, so the older load finishes last.
        UpMusicWidgetUpdater.updateFromPlaybackState(h.app, PlaybackUiState(currentTrack = tracks[0].copy(artworkPath = "http://127.0.0.1:${slowHost.localPort}/c.png")))
        UpMusicWidgetUpdater.updateFromPlaybackState(h.app, PlaybackUiState(currentTrack = tracks[2].copy(artworkPath = null)))
        release.countDown()
        // Coil starts and ends its loads on the main looper, which stands still between idles.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(tracks[2].title, text(R.id.widget_title))
        // Closed here, after the cover was served; an accept that never happened would end in the
        // runCatching above.
        slowHost.close()

        // Starts at index 1, so the widget must show tracks[1] and the next and previous buttons
        // have a neighbour on each side.
        h.controller.playQueue(tracks, 1, false)
        h.playing()
        // Then the cover, loaded once (the three tracks share it); later pushes draw it at once.
        h.until { text(R.id.widget_title) == tracks[1].title && text(R.id.widget_subtitle) == tracks[1].artist && view(R.id.widget_artwork).visibility == View.VISIBLE }

        // performClick fires the RemoteViews click intent, so the action travels through the
        // widget's own path to the controller.
        view(R.id.widget_btn_next).performClick()
        // Playing again once the next track has buffered, the button offers pause.
        h.until(advanceMs = 10) { h.player.currentMediaItemIndex == 2 && text(R.id.widget_title) == tracks[2].title &&
            view(R.id.widget_btn_play_pause).contentDescription == h.app.getString(R.string.cd_pause) }
        view(R.id.widget_btn_prev).performClick()
        // The previous button is checked on both the player index and the controller's playing
        // flag.
        h.until(advanceMs = 10) { h.player.currentMediaItemIndex == 1 && h.controller.state.value.isPlaying }
        view(R.id.widget_btn_play_pause).performClick()
        h.until { !h.player.playWhenReady && view(R.id.widget_btn_play_pause).contentDescription == h.app.getString(R.string.cd_play) }
        view(R.id.widget_btn_favorite).performClick()
        // The favourite button acts on the current track, tracks[1] after the previous skip, and
        // is confirmed through the repository.
        h.until { runBlocking { h.container.musicRepository.getTracksByIds(listOf(tracks[1].id)) }.getValue(tracks[1].id).isFavorite }
    }

    @Test
    fun autoIdsSplitOnTheBarAndOnlyHlsStreamsGetTheHlsType() {
        // Joins the prefix, origin and track id with bars; the origin may itself contain a colon.
        val id = AndroidAutoMediaLibrary.buildAutoTrackId("playlist:7", "panel:12")
        assertEquals("auto_track|playlist:7|panel:12", id)
        assertEquals("panel:12", AndroidAutoMediaLibrary.extractTrackIdFromAutoId(id))
        // Only two parts, so there is no track id to extract.
        assertNull(AndroidAutoMediaLibrary.extractTrackIdFromAutoId("auto_track|favorites"))
        // Three parts but a prefix other than auto_track, which also gives null.
        assertNull(AndroidAutoMediaLibrary.extractTrackIdFromAutoId("auto_radio|mix|panel:12"))

        val h = harness()
        val library = AndroidAutoMediaLibrary(h.app, h.container.musicRepository, h.container.offlineVaultManager, PlaybackSessionStore(h.app)) { false }
        // An explicit audio/mpeg type, so the second check shows that a non-HLS URL keeps the
        // track's own type.
        val track = h.catalogue(1).single().copy(mimeType = "audio/mpeg")
        fun mime(uri: String) = library.toPlayableMediaItem(track.copy(uri = uri)).localConfiguration?.mimeType
        // An upper-case ".M3U8" followed by a query still gets the HLS type, so the check ignores
        // case and the query string.
        assertEquals("application/x-mpegURL", mime("https://r.example/live/index.M3U8?t=1"))
        assertEquals("audio/mpeg", mime("https://r.example/live/stream.mp3"))
    }

    @After
    fun stopServices() = harnesses.forEach { it.service.destroy() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() = PlaybackHarness.awaitStandIn()
    }
}
